package com.melmevik.Serko.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.fragments.quickbooking.BookTripSeatSelectFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Seat selection after a booking: the seat map of each flight of the air segments in the
 * "segments" extra, one flight after the other, for booking "booking_id".
 */
public class MakeSeatActivity extends BaseActivity implements BookTripSeatSelectFragment.OnSeatNumberChanged {

    private int bookingId;
    /**
     * Every flight of the segments in order, with the segment it belongs to at the same index.
     */
    private List<Flight> flights = new ArrayList<>();
    private List<SegmentAir> flightSegments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_seat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        that = this;
        bookingId = getIntent().getIntExtra("booking_id", 0);
        // BookingSuccessActivity passes only air segments.
        @SuppressWarnings("unchecked")
        List<Segment> segments = (List<Segment>) getIntent().getSerializableExtra("segments");
        for (Segment segment : segments) {
            SegmentAir segmentAir = (SegmentAir) segment;
            for (Flight flight : segmentAir.flights) {
                flights.add(flight);
                flightSegments.add(segmentAir);
            }
        }

        if (savedInstanceState == null) {
            showFlight(0);
        }
    }

    private void showFlight(int index) {
        Flight flight = flights.get(index);
        replaceFragment(BookTripSeatSelectFragment.newInstance(bookingId, flight.id, flight.flightNumber,
                flight.seatingRequirements, flightSegments.get(index).canSelectSeat, index < flights.size() - 1),
                null, FragmentTransaction.TRANSIT_FRAGMENT_FADE, false);
    }

    @Override
    public void onSeatNumberChanged(int flightId) {
        // Moves on to the flight after flightId; after the last one the screen closes.
        for (int i = 0; i < flights.size() - 1; i++) {
            if (flights.get(i).id == flightId) {
                showFlight(i + 1);
                return;
            }
        }
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
