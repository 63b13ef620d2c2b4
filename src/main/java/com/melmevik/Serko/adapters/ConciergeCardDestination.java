/*
 * Sets up a card-destination row by inflating the layout at the given position and writing the
 * card title into its top text view.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmevik.Serko.R;

import java.util.List;

public class ConciergeCardDestination extends ConciergeBaseAdapter {

    public ConciergeCardDestination(Activity context, List<Integer> layouts, String key, int title) {
        super(context, layouts, key, title);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched again on every call, and convertView is ignored, so each call
        // builds a new row; the chosen layout must contain a textTop view.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layouts.get(position), parent, false);
        TextView textTop = (TextView) rowView.findViewById(R.id.textTop);
        textTop.setText(title);
        return rowView;
    }
}
