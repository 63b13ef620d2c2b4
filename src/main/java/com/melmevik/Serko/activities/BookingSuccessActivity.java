/*
 * Shows the confirmation screen for a completed booking, read from the BookingResult in the
 * "booking_result" extra: its id, title, duration and an icon for each segment type it contains.
 * The done button finishes with RESULT_CANCELED. Tapping the booking item returns RESULT_OK with
 * the booking under "booking". The request button leads to seat selection, and the share button
 * passes the segments to the itinerary share helper.
 */
package com.melmevik.Serko.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.BookingResult;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.core.UtilsApp;

import java.util.ArrayList;
import java.util.List;

public class BookingSuccessActivity extends BaseActivity {
    private ImageView tripTransferIcon, tripPlaneIcon, tripCarIcon, tripHotelIcon;
    private TextView tripTitle, tripDuration, bookingId;
    private Button btnDone, requst, share;
    private ViewGroup bookingItem;
    private BookingResult bookingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking_success);

        tripTransferIcon = (ImageView) findViewById(R.id.trip_transfer_icon);
        tripPlaneIcon = (ImageView) findViewById(R.id.trip_plane_icon);
        tripCarIcon = (ImageView) findViewById(R.id.trip_car_icon);
        tripHotelIcon = (ImageView) findViewById(R.id.trip_hotel_icon);
        tripTitle = (TextView) findViewById(R.id.trip_title);
        tripDuration = (TextView) findViewById(R.id.trip_duration);
        bookingId = (TextView) findViewById(R.id.booking_id);

        btnDone = (Button) findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        requst = (Button) findViewById(R.id.btn_request);
        requst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeSeats();
            }
        });

        share = (Button) findViewById(R.id.btn_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareItinerary();
            }
        });

        bookingItem = (ViewGroup) findViewById(R.id.booking_item);
        bookingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // The whole booking object is returned to the caller, not just its id.
                resultIntent.putExtra("booking", bookingResult.booking);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        if (getIntent().getSerializableExtra("booking_result") != null) {
            bookingResult = (BookingResult) getIntent().getSerializableExtra("booking_result");
            if (bookingResult != null) {
                // bookingId is an int and is turned into text here.
                bookingId.setText(Integer.toString(bookingResult.bookingId));
                tripTitle.setText(bookingResult.tripTitle.toUpperCase());
                tripDuration.setText(bookingResult.tripDuration.toUpperCase());

                // Each type only makes its icon visible, so a trip with two flights and one hotel
                // shows the plane and hotel icons once each.
                for (Segment segment : bookingResult.segments) {
                    if (segment.type == SegmentTypes.Air) {
                        tripPlaneIcon.setVisibility(View.VISIBLE);
                    } else if (segment.type == SegmentTypes.Hotel) {
                        tripHotelIcon.setVisibility(View.VISIBLE);
                    } else if (segment.type == SegmentTypes.Car) {
                        tripCarIcon.setVisibility(View.VISIBLE);
                    } else if (segment.type == SegmentTypes.Transfer) {
                        tripTransferIcon.setVisibility(View.VISIBLE);
                    }
                }

                // Hotel-only bookings have no flights to seat, so the request button is hidden;
                // INVISIBLE keeps its space in the layout.
                if (bookingResult.searchTypes.equals(SearchTypes.HotelOnly)) {
                    requst.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Warnings are shown after the screen is filled in, and only when the list is non-empty.
        if (bookingResult != null && bookingResult.warnings != null && bookingResult.warnings.size() > 0) {
            UtilsApp.showWarnings(BookingSuccessActivity.this, bookingResult.warnings);
        }
    }

    private void makeSeats() {
        List<Segment> airSegments = new ArrayList<>();
        // Keeps the Air segments first; each of these is later cast to SegmentAir to read its seat
        // fields.
        for (Segment segment : bookingResult.segments) {
            if (segment.type.equals(SegmentTypes.Air)) {
                airSegments.add(segment);
            }
        }

        List<Object> flights = new ArrayList<>();
        for (int i = 0; i < airSegments.size(); i++) {
            // Only flights of segments that allow seat choice are counted. Example: two air
            // segments, one with canSelectSeat true and three flights, give a list of three.
            if (((SegmentAir)airSegments.get(i)).canSelectSeat) {
                flights.addAll(((SegmentAir)airSegments.get(i)).flights);
            }
        }

        // If the profile may not change seats, or no flight allows it, an info dialog tells the
        // user to contact their agent instead of opening seat selection.
        if (!AppApplication.getProfile().changeSeat || flights.size() == 0) {
            UtilsApp.notificationDialog(this, getString(R.string.alert_info), getString(R.string.seat_contact_agent), getString(R.string.alert_close)).show();
            return;
        }

        Intent makeSeatIntent = new Intent(this, MakeSeatActivity.class);
        makeSeatIntent.putExtra("booking_id", bookingResult.bookingId);
        // All air segments are passed, including those that do not allow seat choice; the cast
        // works because airSegments was created as an ArrayList.
        makeSeatIntent.putExtra("segments", (ArrayList<Segment>) airSegments);
        startActivity(makeSeatIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void shareItinerary() {
        UtilsApp.shareItinerary(this, bookingResult.segments);
    }
}
