package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.conciergecards.AdvertisingCard;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Advertising card: an image that opens the card's link in the web view when tapped.
 */
public class ConciergeCardAdvertising extends ConciergeBaseAdapter {

    public ConciergeCardAdvertising(Activity context, List<Integer> layouts, String title, int key) {
        super(context, layouts, title, key);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layouts.get(position), parent, false);

        TextView textTop = (TextView) rowView.findViewById(R.id.textTop);
        textTop.setText(title);
        ImageView image = (ImageView) rowView.findViewById(R.id.imageView);

        // The key must point at an AdvertisingCard or the cast throws.
        AdvertisingCard card = (AdvertisingCard) AppApplication.getCards().get(key);

        // With no image URL the layout's default image stays.
        if (card.image != null) {
            Picasso.get().load(UtilsApp.buildImageUrl(card.image)).into(image);
        }

        final String url = card.url;
        // Without a link the card is only shown, not clickable.
        if (!UtilsText.isEmpty(url)) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If sync is running disable functionality
                    if (((ConciergeActivity) context).isSyncRunning()) return;

                    Intent intent = new Intent(context, WebviewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("override_url_loading", true);
                    context.startActivity(intent);
                }
            });
        }

        return rowView;
    }
}
