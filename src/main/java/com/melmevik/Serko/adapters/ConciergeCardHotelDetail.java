/*
 * Builds the hotel detail card pages, where the layout at each position picks the time shown:
 * check-in for the first detail layout, check-out for the second, and the current time otherwise.
 * Each call reloads the card by key and inflates a new view. Both detail layouts attach the
 * loyalty membership click listener with the booking id. Only layouts that contain a time view get
 * the time, name, address, loyalty, call and map bindings.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.conciergecards.HotelDetailCard;
import com.melmevik.Serko.clicklisteners.ConciergeMembershipClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.booking.MapFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.joda.time.DateTime;

public class ConciergeCardHotelDetail extends ConciergeBaseAdapter {
    public ConciergeCardHotelDetail(Activity context, List<Integer> layouts, String title, int key) {
        super(context, layouts, title, key);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call attaches listeners to a fresh view.
        View mView = inflater.inflate(layouts.get(position), parent, false);

        TextView top = (TextView) mView.findViewById(R.id.textTop);
        top.setText(title);

        TextView tv_time = (TextView)mView.findViewById(R.id.top_time);
        TextView tv_am = (TextView)mView.findViewById(R.id.top_time_ampm);
        TextView tv_date = (TextView)mView.findViewById(R.id.top_date);
        TextView tv_membershipNumber = (TextView)mView.findViewById(R.id.membership_number);
        TextView tv_title = (TextView)mView.findViewById(R.id.bottom_title);
        TextView tv_text = (TextView)mView.findViewById(R.id.bottom_text);
        LinearLayout btnCall = (LinearLayout)mView.findViewById(R.id.btn_call);
        LinearLayout btnShowMap = (LinearLayout)mView.findViewById(R.id.btn_show_map);
        ImageView iconImage = (ImageView)mView.findViewById(R.id.headerTopIcon);

        final HotelDetailCard card = (HotelDetailCard) AppApplication.getCards().get(key);

        //Load image if ImageUrl is available
        if(card.hotel.chainImageUrl != null) {
            // The chain URL goes through buildImageUrl before loading; with no chain URL, the icon
            // keeps whatever the layout gives it.
            Picasso.get()
                .load(UtilsApp.buildImageUrl(card.hotel.chainImageUrl))
                .into(iconImage);
        }

        // One of the three branches below assigns dt before it is printed.
        DateTime dt;
        if(layouts.get(position) == R.layout.concierge_hotel_detail) {
            dt = new DateTime(card.hotel.checkIn.getLocal());

            final LinearLayout membershipLayout = (LinearLayout)mView.findViewById(R.id.hotel_loyalty_layout);
            membershipLayout.setOnClickListener(new ConciergeMembershipClickListener(context, card.bookingId));
        }else if(layouts.get(position) == R.layout.concierge_hotel_detail_2) {
            dt = new DateTime(card.hotel.checkOut.getLocal());

            final LinearLayout membershipLayout = (LinearLayout)mView.findViewById(R.id.hotel_loyalty_layout);
            membershipLayout.setOnClickListener(new ConciergeMembershipClickListener(context, card.bookingId));
        }else{
            // Layouts other than the two detail layouts fall back to the current time, which is
            // printed only if the layout has a top_time view.
            dt = new DateTime();
        }

        // The presence of top_time is the test for the detail content; tv_am and tv_date are
        // assumed to exist alongside it.
        if(tv_time != null) {
            tv_time.setText(UtilsApp.dtfTime.print(dt));
            tv_am.setText(UtilsApp.dtfAmPm.print(dt).toUpperCase());
            tv_date.setText(UtilsApp.dtfDate.print(dt).toUpperCase());

            if(card.hotel.hotel != null) {
                tv_title.setText(card.hotel.hotel.name.toUpperCase());
            }
            if (card.hotel.address != null) {
                // The street address lines are joined with newlines by UtilsText.combine.
                tv_text.setText(UtilsText.combine(card.hotel.address.streetAddress, "\n"));
            }
            // One membership shows its number, two or more show the loyalty_multiple string, and
            // none leaves the field as the layout sets it.
            if (card.loyaltyMemberships != null && card.loyaltyMemberships.size() > 0) {
                tv_membershipNumber.setText(card.loyaltyMemberships.size() > 1
                        ? context.getString(R.string.loyalty_multiple)
                        : card.loyaltyMemberships.get(0).number);
            }

            final String phoneNo = card.hotel.phoneNumber;
            // An empty number disables the button and attaches no handler; once set, the handler
            // ignores taps while a sync runs.
            if (UtilsText.isEmpty(phoneNo)) {
                btnCall.setEnabled(false);
            } else {
                btnCall.setEnabled(true);
                btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // IS SYNC RUNNING??
                        if(((ConciergeActivity) context).isSyncRunning()) return; // NETWORKING in progress, don't allow user to click, just return

                        UtilsApp.makePhoneCall(context, phoneNo);
                    }
                });
            }

            // The map fragment needs both the location and the hotel name, so missing either one
            // disables the button.
            if(card.hotel.hotelLocation == null || card.hotel.hotel == null) {
                btnShowMap.setEnabled(false);
            }else {
            	btnShowMap.setEnabled(true);

                final GeoLocation location = card.hotel.hotelLocation;
                final String hotelName = card.hotel.hotel.name;

                btnShowMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // IS SYNC RUNNING??
                        if(((ConciergeActivity) context).isSyncRunning()) return; // NETWORKING in progress, don't allow user to click, just return

                        Fragment mapFragment = MapFragment.newInstance(location, "Hotel_Map", hotelName, false);
                        mListener.replaceFragment(mapFragment, null, true, true);

                    }
                });
            }
        }

        return mView;
    }
}
