package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.fragments.OnFragmentInterface;
import com.melmevik.Serko.fragments.booking.AirChangeResultFragment;
import com.melmevik.Serko.widget.foldable.FoldableListLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the concierge card adapters. Each position of the card inflates the layout resource
 * found at that position of layouts; the card data itself is read from AppApplication.getCards()
 * at index key. Subclasses only supply getView.
 */
public abstract class ConciergeBaseAdapter extends BaseAdapter {

    protected Activity context;
    protected List<Integer> layouts;
    protected String title;
    protected int key;
    protected LayoutInflater inflater;
    protected OnFragmentInterface mListener;
    protected float density;

    /**
     * The list that hosts this adapter; set by ConciergeItemFragment after setAdapter.
     */
    public FoldableListLayout parentLayout;

    /**
     * The activity must implement OnFragmentInterface, since cards open their detail screens
     * through it.
     */
    public ConciergeBaseAdapter(Activity context, List<Integer> layouts, String title, int key) {
        this.context = context;
        this.layouts = layouts;
        this.title = title;
        this.key = key;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.density = context.getResources().getDisplayMetrics().density;
        try {
            mListener = (OnFragmentInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInterface");
        }
    }

    @Override
    public int getCount() {
        return layouts.size();
    }

    /**
     * Rows have no item of their own; the layout resource of the position is returned.
     */
    @Override
    public Object getItem(int position) {
        return layouts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Opens the flight change results for one air segment, with the same arguments the booked
     * flight screen sends: booking id and index-aligned lists of segment number, air segment id
     * and the new departure as an ISO string. The segment number is looked up in the cached
     * bookings; a segment that is not cached gives 0.
     */
    protected void populateDeparture(String departLocalIso, int airSegmentId, int bookingId) {
        Segment segment = AppApplication.getBookings(false).getBookingById(false, bookingId)
                .getSegmentById(false, airSegmentId, SegmentTypes.Air);

        ArrayList<Integer> segmentNo = new ArrayList<>();
        ArrayList<Integer> airSegmentIds = new ArrayList<>();
        ArrayList<String> departures = new ArrayList<>();
        segmentNo.add(segment.segmentNo);
        airSegmentIds.add(airSegmentId);
        departures.add(departLocalIso);

        Bundle bundle = new Bundle();
        bundle.putInt("booking_id", bookingId);
        bundle.putIntegerArrayList("segment_numbers", segmentNo);
        bundle.putIntegerArrayList("air_segment_ids", airSegmentIds);
        bundle.putStringArrayList("depart_millis", departures);

        Fragment fragment = new AirChangeResultFragment();
        fragment.setArguments(bundle);
        mListener.replaceFragment(fragment, null, true, true);
    }
}
