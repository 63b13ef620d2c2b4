/*
 * Builds the hotel transit card, whose page offers two ways to reach the hotel in a
 * HotelTransitCard: an in-app map and an external navigation app. Each getView copies the
 * coordinates and name into finals so the click handlers can capture them. Both handlers do
 * nothing while the concierge activity reports a running sync.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.conciergecards.HotelTransitCard;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.booking.MapFragment;

import java.util.List;
import java.util.Locale;

public class ConciergeCardHotelTransit extends ConciergeBaseAdapter {
    /**
     * Set from the same Activity that is passed to the base constructor, and used by the handlers
     * below.
     */
    private Activity context;

    public ConciergeCardHotelTransit(Activity context, List<Integer> layouts, String title, int key) {
        super(context, layouts, title, key);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(layouts.get(position), parent, false);

        TextView top = (TextView) mView.findViewById(R.id.textTop);
        Button btnHotel = (Button) mView.findViewById(R.id.btn_hotel);
        Button btnOther = (Button) mView.findViewById(R.id.btn_other);
        top.setText(title);

        HotelTransitCard card = (HotelTransitCard) AppApplication.getCards().get(key);

        // The cast assumes the card at this key is a HotelTransitCard, and reading latitude
        // requires its coordinates to be non-null.
        final double latitude = card.coordinates.latitude;
        final double longitude = card.coordinates.longitude;
        final GeoLocation location = card.coordinates;
        final String hotelName = card.name;

        btnHotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IS SYNC RUNNING??
                if(((ConciergeActivity) context).isSyncRunning()) return; // NETWORKING in progress, don't allow user to click, just return

                // The map fragment receives the hotel name twice, along with the card key.
                Fragment mapFragment = MapFragment.newInstance(location, "Hotel_Map", hotelName, hotelName, key, false);
                mListener.replaceFragment(mapFragment, null, true, true);
            }
        });

        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IS SYNC RUNNING??
                if(((ConciergeActivity) context).isSyncRunning()) return; // NETWORKING in progress, don't allow user to click, just return

                // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals.
                // For example, latitude -36.8485 and longitude 174.7633 give
                // google.navigation:q=-36.848500,174.763300.
                String navigation = String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", latitude, longitude);
                Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(navigation));
                // If no app handles the navigation URI, startActivity throws
                // ActivityNotFoundException. The user then sees a short toast, and the failure is
                // logged and tracked.
                try {
                    context.startActivity(navigationIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, context.getString(R.string.alert_unsupported_device), Toast.LENGTH_SHORT).show();
                    Log.e("navigation", "ActivityNotFoundException for :" + navigation);
                    UtilsApp.trackGAEvent("Error", "Call_Handler_Error", "");
                }
            }
        });
        return mView;
    }
}
