/*
 * Shows a prompt for one booking, looked up by id in the app-wide booking store, offering to call
 * its agency or to go back. newInstance puts the id in the arguments and onCreate reads it back
 * and keeps the host activity in a static field. onCreateView finds the booking and builds the
 * layout once, and onStop asks the listener to move to TravelActivity.
 */
package com.melmevik.Serko.fragments.booking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;

public class BookingChangeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this fragment's
     * activity, so a newer instance's value is not wiped.
     */
    public static Activity that;
    //UI
    private ViewGroup rootView;
    private Button btnCallAgent;
    private Button btnNoThanks;

    private Booking booking;
    private int bookingId;

    public static BaseFragment newInstance(int bookingId) {
        Bundle args = new Bundle();
        args.putInt("booking_id", bookingId);
        BaseFragment f = new BookingChangeFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // A missing argument falls back to id 0.
        bookingId = b.getInt("booking_id", 0);
        that = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(that.getString(R.string.flight_change_booking));

        booking = AppApplication.getBookings(false).getBookingById(true, bookingId);
        // When the id is not in the store, the fragment gets no view.
        if (booking == null) return null;

        if (rootView == null) {
            uiSetup(inflater, container);
        }
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, whichever button was used, passing the changed-flight message and
        // FLAG_ACTIVITY_CLEAR_TOP.
        mListener.onActivityChange(TravelActivity.class, true, that.getString(R.string.flight_change_flight_been_changed), Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (that == getActivity()) {
            that = null;
        }
    }

    private void uiSetup(LayoutInflater inflater, ViewGroup container) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_booking_change, container, false);
        this.btnCallAgent = (Button) rootView.findViewById(R.id.btn_call_agent);
        this.btnNoThanks = (Button) rootView.findViewById(R.id.btn_no_thanks);
        // With no agency phone the call button is disabled and gets no listener.
        if (!UtilsText.isEmpty(booking.agency.phone)) {
            btnCallAgent.setOnClickListener(this);
        } else {
            btnCallAgent.setEnabled(false);
        }
        btnNoThanks.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_call_agent:
                UtilsApp.makePhoneCall(that, booking.agency.phone);
                break;
            case R.id.btn_no_thanks:
                popBackStack();
                break;
        }
    }
}
