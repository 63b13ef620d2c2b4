package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.AirAvailabilityFare;
import com.melmevik.Serko.api.AirAvailabilitySegment;
import com.melmevik.Serko.api.FareBand;
import com.melmevik.Serko.api.FlightFare;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of the fares of one flight in a flight change. The fares of all bands are
 * flattened band by band, so position p is the p-th fare in that order; the caller maps the
 * chosen position back the same way. Fare details come from the segment by fare id.
 */
public class AirFareAdapter extends BaseAdapter {

    private Activity context = null;
    private AirAvailabilitySegment segment;
    private List<FlightFare> mItems = new ArrayList<FlightFare>();
    private List<FareBand> mBands = new ArrayList<FareBand>();

    public AirFareAdapter(Activity context, AirAvailabilitySegment segment, List<FareBand> fareBands) {
        this.context = context;
        this.segment = segment;
        for (FareBand fareBand : fareBands) {
            for (FlightFare fare : fareBand.fares) {
                mItems.add(fare);
                mBands.add(fareBand);
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    public FlightFare getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return mItems.get(position).fareId;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dialog_air_fare_item, parent, false);

            holder = new ViewHolder();
            holder.band = (TextView) convertView.findViewById(R.id.fare_band);
            holder.name = (TextView) convertView.findViewById(R.id.itemName);
            holder.fare = (TextView) convertView.findViewById(R.id.fare);
            holder.policy = (ImageView) convertView.findViewById(R.id.policy_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FareBand fareBand = mBands.get(position);
        AirAvailabilityFare fare = segment.getFare(getItem(position).fareId);

        holder.band.setText(UtilsText.chkNull(fareBand.name).toUpperCase());
        // The band colour is a colour string such as "#1E88E5"; without one the layout colour stays.
        if (!UtilsText.isEmpty(fareBand.color)) {
            holder.band.setTextColor(Color.parseColor(fareBand.color));
        }
        holder.name.setText(fare.clazz != null ? UtilsText.chkNull(fare.clazz.name) : "");
        // The amount shown is the difference to the booked fare, as on the change results.
        holder.fare.setText(UtilsApp.getCostString(fare.costDifference));
        holder.policy.setImageResource(fare.breaksPolicy ? R.drawable.airfare_break_policy : R.drawable.airfare_in_policy);

        return convertView;
    }

    static class ViewHolder {
        private TextView band;
        private TextView name;
        private TextView fare;
        private ImageView policy;
    }
}
