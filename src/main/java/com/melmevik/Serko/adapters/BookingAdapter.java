/*
 * Turns a booking's segments into list rows. getView picks the segment type with instanceof, hides
 * every type icon and then shows the one that matches. It builds the title, subtitle and start
 * time from that type's fields and writes them through a ViewHolder kept in the row's tag. The
 * list passed in is stored as given, not copied. A segment of no known type gets no icon and empty
 * texts.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.LocationDateTime;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentCar;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.SegmentTransfer;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * List adapter for the segments of one booking, one row per segment. The row shows the icon of
 * the segment type, a title, a subtitle and the local start time and date of the segment.
 * getItem returns the Segment itself, which the booking screen reads on a row tap.
 */
public class BookingAdapter extends BaseAdapter {

    /**
     * Activity used only to look up string resources while rows are bound.
     */
    private final Activity that;
    private List<Segment> mItems = new ArrayList<>();
    private LayoutInflater inflater;

    public BookingAdapter(Activity _cc, List<Segment> _items) {
        // The inflater is taken once here and reused for every new row.
        inflater = (LayoutInflater) _cc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null list keeps the empty list, so getCount returns 0 and no row is asked for.
        if (_items != null) {
            mItems = _items;
        }
        that = _cc;
    }

    public int getCount() {
        return this.mItems.size();
    }

    public Segment getItem(int position) {
        return this.mItems.get(position);
    }

    public long getItemId(int position) {
        // The row id is the segment's own id, not its position.
        return this.mItems.get(position).id;
    }

    /**
     * Rows are recycled, so every icon and text is set on every bind.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final Segment item = getItem(position);
        ViewHolder holder;

        // A new row is inflated and its child views are found once, then cached in the holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_booking_item, parent, false);
            holder = new ViewHolder();
            holder.planeIcon = (ImageView) convertView.findViewById(R.id.trip_plane_icon);
            holder.hotelIcon = (ImageView) convertView.findViewById(R.id.trip_hotel_icon);
            holder.carIcon = (ImageView) convertView.findViewById(R.id.trip_car_icon);
            holder.transferIcon = (ImageView) convertView.findViewById(R.id.trip_transfer_icon);
            holder.title = (TextView) convertView.findViewById(R.id.segment_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.segment_subtitle);
            holder.time = (TextView) convertView.findViewById(R.id.segment_time);
            holder.date = (TextView) convertView.findViewById(R.id.segment_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All four icons are hidden first. Otherwise a recycled hotel row bound to a flight would
        // show both icons.
        holder.planeIcon.setVisibility(View.GONE);
        holder.hotelIcon.setVisibility(View.GONE);
        holder.carIcon.setVisibility(View.GONE);
        holder.transferIcon.setVisibility(View.GONE);

        // These defaults stay in place for a segment of no known type.
        String title = "";
        String subtitle = "";
        LocationDateTime start = null;

        if (item instanceof SegmentAir) {
            holder.planeIcon.setVisibility(View.VISIBLE);
            SegmentAir segmentAir = (SegmentAir) item;
            // A flight segment with a null or empty flight list shows only the generic flight
            // title and no subtitle or time.
            if (segmentAir.flights != null && segmentAir.flights.size() > 0) {
                // A connection shows its first flight and the route from the first departure to
                // the last arrival.
                Flight first = segmentAir.flights.get(0);
                Flight last = segmentAir.flights.get(segmentAir.flights.size() - 1);
                title = (first.airline != null ? first.airline.name + " " : "") + UtilsText.chkNull(first.flightNumber);
                // The route needs the departure name of the first flight and the arrival name of
                // the last one. Flights A→B and B→C show the codes of A and C, and the stop at B
                // is not shown.
                if (first.departAirportLocation != null && last.arriveAirportLocation != null
                        && first.departAirportLocation.name != null && last.arriveAirportLocation.name != null) {
                    subtitle = that.getString(R.string.flight_from_to,
                            first.departAirportLocation.name.code, last.arriveAirportLocation.name.code);
                }
                // The row's time is the departure of the first flight, not of the later legs.
                start = first.depart;
            } else {
                title = that.getString(R.string.flight_title);
            }
        } else if (item instanceof SegmentHotel) {
            holder.hotelIcon.setVisibility(View.VISIBLE);
            SegmentHotel segmentHotel = (SegmentHotel) item;
            // Uses the hotel's name, or the generic hotel title when the segment has no hotel
            // object.
            title = segmentHotel.hotel != null ? segmentHotel.hotel.name : that.getString(R.string.hotel_title);
            subtitle = UtilsText.chkNull(segmentHotel.durationDescription);
            start = segmentHotel.checkIn;
        } else if (item instanceof SegmentCar) {
            holder.carIcon.setVisibility(View.VISIBLE);
            SegmentCar segmentCar = (SegmentCar) item;
            title = segmentCar.carCompany != null ? segmentCar.carCompany.name : that.getString(R.string.car_title);
            // The subtitle stays empty unless both the pickup location and its name are present.
            subtitle = segmentCar.pickupLocation != null && segmentCar.pickupLocation.name != null
                    ? UtilsText.chkNull(segmentCar.pickupLocation.name.name) : "";
            start = segmentCar.pickup;
        } else if (item instanceof SegmentTransfer) {
            holder.transferIcon.setVisibility(View.VISIBLE);
            SegmentTransfer segmentTransfer = (SegmentTransfer) item;
            // Uses the transfer company name, or the generic transfer title when there is no
            // company.
            title = segmentTransfer.transferCompany != null ? segmentTransfer.transferCompany.name : that.getString(R.string.transfer_title);
            subtitle = UtilsText.chkNull(segmentTransfer.transferType);
            start = segmentTransfer.pickupTime;
        }

        // Titles are always shown upper-cased, whatever the segment type.
        holder.title.setText(UtilsText.chkNull(title).toUpperCase());
        holder.subtitle.setText(subtitle);

        // Segments without a start time, and segments of no known type, leave time and date empty.
        if (start != null && start.getLocal() != null) {
            // The local time is wrapped in a Joda DateTime so the app's shared time and date
            // formatters can print it. Both results are upper-cased.
            DateTime dateTime = new DateTime(start.getLocal());
            holder.time.setText(UtilsApp.dtfTimeAmPm.print(dateTime).toUpperCase());
            holder.date.setText(UtilsApp.dtfDateCompressed.print(dateTime).toUpperCase());
        } else {
            // Both fields are cleared, so a recycled row never keeps the previous segment's time.
            holder.time.setText("");
            holder.date.setText("");
        }

        return convertView;
    }

    /**
     * Cached child views, stored as the row's tag so a recycled row skips findViewById.
     */
    static class ViewHolder {
        private ImageView planeIcon;
        private ImageView hotelIcon;
        private ImageView carIcon;
        private ImageView transferIcon;
        private TextView title;
        private TextView subtitle;
        private TextView time;
        private TextView date;
    }
}
