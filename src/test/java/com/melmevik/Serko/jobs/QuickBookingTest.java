package com.melmevik.Serko.jobs;

import static com.melmevik.Serko.jobs.QuickBookingJobsTest.screen;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.shown;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BookingSuccessActivity;
import com.melmevik.Serko.activities.DetailsActivity;
import com.melmevik.Serko.activities.TravelActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** Test helper, the base of the quick-booking test classes: the booking flow from the trips list. */
@Config(shadows = QuickBookingJobsTest.ShadowLaterFilter.class)
public abstract class QuickBookingTest extends AppTest {
    /** The trips list the booking started from. */
    protected TravelActivity travel;

    @Before
    public void pauseFrames() {
        // The search indicator spins without end; frames come only as the looper's clock moves
        // (otherwise each frame moves the clock and asks for the next, and idling never ends).
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void leaveBooking() {
        ShadowChoreographer.setPaused(false);
        AppApplication.userIsBookingTrip = false;
        // the receivers this test's screens registered must not hear the next test's hotel search
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Signs in as that user and taps "Book a trip" on the trips list. */
    protected DetailsActivity startBooking(String user) {
        TravelActivity travel = this.travel = AppRunner.signIn(R.id.btn_login_online, user, "Travel2024!");
        assertTrue(screen(travel).toString(), AppRunner.idleUntil(() -> shown(travel, R.id.btn_book_trip_content) || shown(travel, R.id.btn_book_a_trip_no_content), 10000));
        View button = shown(travel, R.id.btn_book_trip_content) ? travel.findViewById(R.id.btn_book_trip_content) : travel.findViewById(R.id.btn_book_a_trip_no_content);
        button.performClick();
        DetailsActivity details = AppRunner.next(travel, DetailsActivity.class);
        AppRunner.idleUntil(() -> details.findViewById(R.id.depareture_city) != null, 5000);
        return details;
    }

    /** Confirms on the confirm screen: the booking is made and its success screen shows. */
    protected static BookingSuccessActivity booked(DetailsActivity details) {
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> {
            Intent started = shadowOf(details).peekNextStartedActivity();
            // the permission request the app makes on the way is not the screen looked for
            if (started != null && started.getComponent() == null) shadowOf(details).getNextStartedActivity();
            return started != null && started.getComponent() != null;
        }, 15000));
        BookingSuccessActivity success = AppRunner.next(details, BookingSuccessActivity.class);
        AppRunner.frames(success, 600);
        assertTrue(screen(success).toString(), screen(success).contains("Booking confirmed"));
        return success;
    }
}
