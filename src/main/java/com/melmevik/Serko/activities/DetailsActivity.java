package com.melmevik.Serko.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.fragments.booking.BookingChangeFragment;
import com.melmevik.Serko.fragments.quickbooking.BookTripFragmentStep1;

/**
 * Hosts the flow named by the "extra_view_id" extra: "view_quick_booking" opens trip booking,
 * "view_book_change" the follow-up to a flight change of booking "extra_param_1". The result of
 * BookingSuccessActivity is handed back to the caller.
 */
public class DetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flow's screens hold what they share (observables, adapters) only in fields, which no
        // saved state carries: a restored activity begins the flow again instead of restoring them.
        super.onCreate(null);
        setContentView(R.layout.activity_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        that = this;

        String viewId = getIntent().getStringExtra("extra_view_id");
        if ("view_quick_booking".equals(viewId)) {
            replaceFragment(BookTripFragmentStep1.newInstance(), null, false, false);
        } else if ("view_book_change".equals(viewId)) {
            replaceFragment(BookingChangeFragment.newInstance(getIntent().getIntExtra("extra_param_1", 0)), null, false, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving the first screen leaves the booking flow, as BookTripBaseFragment.gotoHome does.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            AppApplication.userIsBookingTrip = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK carries the new "booking" the user tapped, RESULT_CANCELED means Done.
        if (requestCode == Const.Keys.BOOKING_SUCCESS_REQUEST) {
            AppApplication.userIsBookingTrip = false;
            setResult(resultCode, data);
            finish();
        }
    }
}
