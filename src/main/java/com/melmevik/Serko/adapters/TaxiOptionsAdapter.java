/*
 * Backs a list view with Taxi items: getView inflates each row once, caches its three views in a
 * ViewHolder kept in the row's tag, and on every bind fills them from the item at that position.
 * Company and phone pass through UtilsText.chkNull before display.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Taxi;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.widget.rating.RatingView;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of taxi companies near a location. Each row shows the company, its phone
 * number and its rating; the caller dials the phone of the chosen item.
 */
public class TaxiOptionsAdapter extends BaseAdapter {

    private Activity context = null;
    private List<Taxi> mItems = new ArrayList<Taxi>();

    /**
     * A null list leaves the empty default, so the list shows no rows; otherwise the caller's list
     * is used directly, so later changes to it show after notifyDataSetChanged.
     */
    public TaxiOptionsAdapter(Activity context, List<Taxi> taxis) {
        this.context = context;
        if (taxis != null) {
            this.mItems = taxis;
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    public Taxi getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        // The id comes from Taxi.hashCode, so two items that hash alike share an id.
        return mItems.get(position).hashCode();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only new rows are inflated and searched; a recycled row reuses the holder stored with
        // setTag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dialog_taxi_options_item, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.itemName);
            holder.code = (TextView) convertView.findViewById(R.id.itemCode);
            holder.rating = (RatingView) convertView.findViewById(R.id.rating_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Taxi item = getItem(position);

        holder.name.setText(UtilsText.chkNull(item.company));
        holder.code.setText(UtilsText.chkNull(item.phone));
        // The rating is hidden for companies without a score.
        if (item.rating != null && item.rating.index != null) {
            // Visibility is set in both branches because a recycled row may come from a company
            // whose rating was hidden or shown.
            holder.rating.setVisibility(View.VISIBLE);
            holder.rating.setValue(item.rating.index.value);
        } else {
            holder.rating.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        private TextView name;
        private TextView code;
        private RatingView rating;
    }
}
