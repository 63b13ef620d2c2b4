/*
 * Drives the app end to end through sign-in, the trips list and a single trip, checking both what
 * the screens show and what the server holds afterwards. The helpers sign in and wait for a trip
 * title, find a trip row by its title, open a trip past the interstitial, read the newest dialog
 * and take the next started intent while skipping permission requests. serverBooking reads state
 * back through the app's own API client, so a test can compare the screen with the server. Each
 * test that needs a premium feature adds the subscription SKU to the billing store before it signs
 * in.
 */
package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.requests.TripRenameReqObj;
import com.melmevik.Serko.network.ApiClient;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The trips list and one trip: its segments, authoriser, agent, sharing, rename and cancel. */
public class TripJobsTest extends AppTest {
    /**
     * Both accounts share one password: ALEX owns the Sydney and Wellington client trips, and SAM
     * owns the Wellington workshop that the travel-day prompt test relies on.
     */
    private static final String ALEX = "alex.traveller@example.com";
    private static final String SAM = "sam.approver@example.com";
    private static final String PASSWORD = "Travel2024!";

    //region Helpers

    /** Signs in through the app and waits for the trips list to show this trip. */
    static TravelActivity home(String email, String trip) {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, email, PASSWORD);
        // The list fills in after sign-in, so this waits up to 10 seconds for the title; if it
        // never appears, the assertion fails here rather than in a later lookup.
        assertTrue(AppRunner.idleUntil(() -> shows(travel, trip), 10000));
        return travel;
    }

    static boolean shows(Activity activity, String text) {
        // This matches whole texts in the window, not substrings, so "SYDNEY" alone would not
        // match a row reading "SYDNEY CONFERENCE".
        return AppRunner.texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Taps the trip's row on the home list; the first tap shows the interstitial, which the user closes. */
    static void openTrip(TravelActivity travel, String title) {
        View row = row(travel, title);
        row.findViewById(R.id.trip).performClick();
        // The latest dialog may be an older one that is already closed, so it counts as the
        // interstitial only while it is showing; if none showed, the single tap has already opened
        // the trip.
        Dialog ad = ShadowDialog.getLatestDialog();
        if (ad != null && ad.isShowing()) {
            ad.dismiss();
            // The second tap goes to the row found again by title rather than the earlier view.
            row(travel, title).findViewById(R.id.trip).performClick();
        }
        // This gives the trip screen frames to lay out before callers read its views.
        AppRunner.frames(travel, 600);
    }

    static View row(TravelActivity travel, String title) {
        ListView list = travel.findViewById(R.id.listTrips);
        // Only rows currently laid out as list children are searched, so a trip scrolled off
        // screen is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.trip_title);
            // The title must equal the row's text exactly, as displayed (the home list shows
            // titles in capitals).
            if (name != null && title.equals(name.getText().toString())) return list.getChildAt(i);
        }
        // The failure lists every text in the list so the actual titles can be seen.
        throw new AssertionError("No trip " + title + " in " + AppRunner.texts(list));
    }

    static AlertDialog latestAlert() {
        // This returns null when no dialog has shown and throws ClassCastException when the newest
        // dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> dialogTexts(Dialog dialog) {
        return AppRunner.texts(dialog.getWindow().getDecorView());
    }

    static void clickButton(int which) {
        // The button belongs to the newest AlertDialog, so it must be called while the intended
        // dialog is still the latest.
        latestAlert().getButton(which).performClick();
    }

    /** The intent the app started last, as Android would hand it to another app. */
    static Intent started(Activity activity) {
        Intent intent;
        do {
            // Each call takes an intent off the shadow's queue, so two calls return two successive
            // launches; for example, a permission request followed by a dial yields the dial
            // intent.
            intent = shadowOf(activity).getNextStartedActivity();
            // This fails at once when the queue is empty instead of looping on null.
            assertNotNull("no activity started", intent);
        } while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** The booking as the server holds it now, read through the app's own API client. */
    static Booking serverBooking(int id) {
        // blockingFirst waits for the first response, so the caller sees the server's state after
        // any earlier request has finished.
        return ApiClient.getApiService().getBooking(id).blockingFirst();
    }

    /** A pull down on the trips list, as a finger draws it. */
    static void pullDown(View layout) {
        // All four events share one down time; the event times step by 50 ms so the gesture reads
        // as a drag rather than a tap.
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The drag starts 5 px below the top and moves to 30% and then 90% of the height; for a
        // 1000 px layout that is y 5, 300 and 900.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, layout.getHeight() * 0.3f, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, layout.getHeight() * 0.9f, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, layout.getHeight() * 0.9f, 0));
    }
    //endregion

    /** [12] The home list shows the user's trips; a pull down fetches changes made on the server. */
    @Test
    public void homeListsTripsAndPullToRefreshFetchesChanges() throws Exception {
        TravelActivity travel = home(ALEX, "WELLINGTON CLIENT VISIT");
        assertTrue(AppRunner.idleUntil(() -> shows(travel, "Hi Alex, here are your upcoming trips."), 3000));
        List<String> texts = AppRunner.texts(travel.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("SYDNEY CONFERENCE"));
        // PENDING is the status text for the Sydney trip, which is still awaiting authorisation.
        assertTrue(texts.toString(), texts.contains("PENDING"));

        // The travel agency renames a trip on the server; the list learns of it on a pull.
        TripRenameReqObj rename = new TripRenameReqObj();
        rename.name = "Sydney summit";
        // The rename goes straight to the server, bypassing the app's screens, to stand for a
        // change made elsewhere.
        ApiClient.getApiService().updateBookingName(1002, rename).blockingFirst();
        AppRunner.idleUntil(() -> false, 300);
        // After 300 ms the list must still show the old name, which proves the new one appears
        // only because of the pull below.
        assertFalse(shows(travel, "SYDNEY SUMMIT"));

        pullDown(travel.findViewById(R.id.ptr_layout));
        // The list shows names in capitals, so "Sydney summit" appears as "SYDNEY SUMMIT".
        assertTrue(AppRunner.idleUntil(() -> shows(travel, "SYDNEY SUMMIT"), 10000));
        assertFalse(shows(travel, "SYDNEY CONFERENCE"));
    }

    /** [13] A trip starting within a day prompts once for the travel-day cards, which "View" opens. */
    @Test
    public void tripWithinADayPromptsForTheTravelDayCards() throws Exception {
        // With the SKU in the store the user is premium, so the travel-day prompt leads to the
        // cards rather than an upsell.
        IInAppBillingService.Store.purchasedSkus.add("premium_subscription_4");
        TravelActivity travel = home(SAM, "WELLINGTON WORKSHOP");
        // Both checks are needed: the latest dialog must be an AlertDialog and it must still be
        // open.
        assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog prompt = latestAlert();
        assertEquals(travel.getString(R.string.trip_within_24_hours_message), shadowOf(prompt).getMessage().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        ConciergeActivity concierge = AppRunner.next(travel, ConciergeActivity.class);
        assertNotNull(concierge);
    }

    /**
     * [14][15] A pending trip's status on the home list reminds the authoriser; opening the trip
     * lists its segments, and its status banner offers the authoriser by phone or a reminder e-mail.
     */
    @Test
    public void opensAPendingTripAndContactsItsAuthoriser() throws Exception {
        TravelActivity travel = home(ALEX, "SYDNEY CONFERENCE");
        // Tapping the status on the home list opens the authoriser dialog straight from the row,
        // without opening the trip.
        row(travel, "SYDNEY CONFERENCE").findViewById(R.id.trip_status).performClick();
        latestAlert().findViewById(R.id.btn_email).performClick();
        // The toast is formatted with the authoriser's first name, Morgan.
        assertTrue(AppRunner.idleUntil(() -> travel.getString(R.string.alert_authoriser_reminded, "Morgan")
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Clearing the toast means the wait at the end of the test can only match a new reminder,
        // not this one.
        ShadowToast.reset();

        openTrip(travel, "SYDNEY CONFERENCE");
        List<String> texts = AppRunner.texts(travel.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("GDS1002"));
        assertTrue(texts.toString(), texts.contains(travel.getString(R.string.trip_status_pending)));
        // The flight segment is accepted either as a carrier line or as a route line ending in "
        // to SYD".
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("QANTAS") || t.contains(" to SYD")));
        AppRunner.screenshot(travel, "trip-pending");

        travel.findViewById(R.id.booking_alert_layout).performClick();
        AlertDialog contact = latestAlert();
        assertTrue(shadowOf(contact).getMessage().toString().contains("Morgan Manager"));
        contact.findViewById(R.id.btn_call).performClick();
        // The call button dials the authoriser's own number and closes the dialog.
        assertEquals("tel:+6440000009", started(travel).getData().toString());
        assertFalse(contact.isShowing());

        travel.findViewById(R.id.booking_alert_layout).performClick();
        latestAlert().findViewById(R.id.btn_email).performClick();
        assertTrue(AppRunner.idleUntil(() -> travel.getString(R.string.alert_authoriser_reminded, "Morgan")
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /** [16] The destination's safety rating (premium) opens its detail page. */
    @Test
    public void citySafetyRatingOpensItsPage() throws Exception {
        IInAppBillingService.Store.purchasedSkus.add("premium_subscription_4");
        TravelActivity travel = home(ALEX, "SYDNEY CONFERENCE");
        View safety = row(travel, "SYDNEY CONFERENCE").findViewById(R.id.trip_city_safe_layout);
        // With the subscription both the layout and its rating are visible on the Sydney row,
        // while the Wellington row has no safety entry at all.
        assertEquals(View.VISIBLE, safety.getVisibility());
        assertEquals(View.VISIBLE, row(travel, "SYDNEY CONFERENCE").findViewById(R.id.trip_city_safe_rating).getVisibility());
        assertEquals(View.GONE, row(travel, "WELLINGTON CLIENT VISIT").findViewById(R.id.trip_city_safe_layout).getVisibility());
        safety.performClick();
        Intent page = started(travel);
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The detail page is a web view whose url ends in the destination's city code.
        assertEquals("http://localhost:8089/ratings/city/SYD", page.getStringExtra("url"));
    }

    /** [16] Without the subscription the rating is hidden and a tap offers the subscription instead. */
    @Test
    public void citySafetyNeedsTheSubscription() throws Exception {
        TravelActivity travel = home(ALEX, "SYDNEY CONFERENCE");
        View row = row(travel, "SYDNEY CONFERENCE");
        assertEquals(View.GONE, row.findViewById(R.id.trip_city_safe_rating).getVisibility());
        row.findViewById(R.id.trip_city_safe_layout).performClick();
        assertEquals(travel.getString(R.string.billing_dialog_title), shadowOf(latestAlert()).getTitle().toString());
        // This drains every started intent; implicit intents have no component, so they compare as
        // "" and pass.
        for (Intent intent; (intent = shadowOf(travel).getNextStartedActivity()) != null; ) {
            assertNotEquals(WebviewActivity.class.getName(), intent.getComponent() == null ? "" : intent.getComponent().getClassName());
        }
    }

    /** [17][18] The trip's Call dials the agency (0800 becomes +64800); Share mails the itinerary. */
    @Test
    public void callsTheAgentAndSharesTheItinerary() throws Exception {
        TravelActivity travel = home(ALEX, "WELLINGTON CLIENT VISIT");
        openTrip(travel, "WELLINGTON CLIENT VISIT");
        travel.findViewById(R.id.btnCall).performClick();
        Intent dial = started(travel);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The agency number starting 0800 is dialled as +64800, keeping its spaces.
        assertEquals("tel:+64800 555 000", dial.getData().toString());

        shadowOf(travel).clickMenuItem(R.id.action_share);
        Intent chooser = started(travel);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share menu wraps a mailto SENDTO intent in a chooser, so the mail intent is read
        // from the chooser's extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("NZ401") && body.contains("Wellington Airport"));
    }

    /** [19] Rename: a blank name sends nothing; a new name is saved on the server and shown. */
    @Test
    public void renamesATrip() throws Exception {
        TravelActivity travel = home(ALEX, "WELLINGTON CLIENT VISIT");
        openTrip(travel, "WELLINGTON CLIENT VISIT");

        travel.findViewById(R.id.btnChange).performClick();
        ((EditText) latestAlert().findViewById(R.id.dialogEditText)).setText("   ");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The 500 ms wait gives any request time to land, so the unchanged server name shows that
        // nothing was sent.
        AppRunner.idleUntil(() -> false, 500);
        assertEquals("Wellington client visit", serverBooking(1001).name);

        travel.findViewById(R.id.btnChange).performClick();
        EditText field = latestAlert().findViewById(R.id.dialogEditText);
        // The dialog opens pre-filled with the current name.
        assertEquals("Wellington client visit", field.getText().toString());
        // The trailing space is trimmed, so the server stores "Wellington board meeting".
        field.setText("Wellington board meeting ");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.idleUntil(() -> travel.getString(R.string.trip_has_been_renamed)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("Wellington board meeting", serverBooking(1001).name);
        assertTrue(shows(travel, "Wellington board meeting"));

        travel.onBackPressed();
        // Going back to the list shows the new name in capitals.
        assertTrue(AppRunner.idleUntil(() -> shows(travel, "WELLINGTON BOARD MEETING"), 5000));
    }

    /** [20] Cancel a trip: the hotel's cancellation policy comes first; accepting cancels it on the server. */
    @Test
    public void cancelsATripAfterTheHotelPolicy() throws Exception {
        TravelActivity travel = home(ALEX, "WELLINGTON CLIENT VISIT");
        openTrip(travel, "WELLINGTON CLIENT VISIT");
        travel.findViewById(R.id.btnCancel).performClick();
        // The first dialog only confirms intent; the hotel policy follows as a separate dialog
        // with an accept button.
        assertEquals(travel.getString(R.string.trip_cancel_title), shadowOf(latestAlert()).getTitle().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.accept) != null, 5000));
        Dialog policy = ShadowDialog.getLatestDialog();
        String policyText = ((TextView) policy.findViewById(android.R.id.message)).getText().toString();
        assertFalse(policyText, policyText.trim().isEmpty());
        // Before accept the server still holds "Ticketed", so confirming the first dialog alone
        // cancels nothing.
        assertEquals("Ticketed", serverBooking(1001).status);
        policy.findViewById(R.id.accept).performClick();

        // Accepting cancels on the server, which is polled here until the status reads
        // "Cancelled".
        assertTrue(AppRunner.idleUntil(() -> "Cancelled".equals(serverBooking(1001).status), 5000));
        assertTrue(AppRunner.idleUntil(() -> travel.getString(R.string.trip_cancelled_message)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Back on the trips list, without the cancelled trip.
        assertTrue(AppRunner.idleUntil(() -> shows(travel, "SYDNEY CONFERENCE"), 5000));
        // The app returns to the trips list, where the cancelled trip is gone and the others
        // remain.
        assertFalse(shows(travel, "WELLINGTON CLIENT VISIT"));
    }
}
