/*
 * Drives changes to booked trips through the UI under Robolectric, then reads the booking back
 * from the local API server to check what was stored. Each test signs in and opens one segment of
 * one booking through openSegment. Flight changes then go through searchNewDeparture and
 * pickFlight, while hotel and car changes go through openDualTimeDialog, pickDateTime and
 * confirmChange. Robolectric only records the activities the app starts, so follow builds them
 * from the recorded intent. Changes need the premium purchase, which prepare adds to a static
 * store before each test.
 */
package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.DetailsActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.server.ApiServer;
import com.melmevik.Serko.util.PrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Changes to a booked trip (premium): flights, hotel dates, car-hire times and transfers. */
public class ChangeJobsTest extends AppTest {
    /**
     * Accounts used for sign-in. ALEX owns bookings 1001 and 1002 in these tests, and SAM owns
     * booking 2002.
     */
    private static final String ALEX = "alex.traveller@example.com";
    private static final String SAM = "sam.approver@example.com";
    private static final String PASSWORD = "Travel2024!";

    @Before
    public void prepare() throws Exception {
        // The purchase store is static, so the SKU is added before every test.
        // changesStayBehindThePurchase clears it for its own run.
        IInAppBillingService.Store.purchasedSkus.add("premium_subscription_4");
    }

    /**
     * [31, 35] A new date and time for a flight, the alternatives, a fare over the policy limit,
     * its rules page, a reason (the booking is refused without one), the booking, and the
     * follow-up screen for a trip that also has a hotel and a car.
     */
    @Test
    public void changesAFlightOverPolicyWithAReasonThenOffersTheAgent() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, ALEX, PASSWORD);
        openSegment(travel, 1001, 1101);
        // Two days from now at 09:00, applied to the first flight of the list (row 0).
        Calendar when = day(2, 9, 0);
        searchNewDeparture(travel, 0, when);

        // Picks the offer leaving at 9:00 and the third fare (index 2) of its fare list.
        View flight = pickFlight(travel, "9:00", 2);
        assertTrue(AppRunner.idleUntil(() -> travel.findViewById(R.id.btnConfirm).isShown(), 15000));
        assertEquals("$306.00", ((TextView) flight.findViewById(R.id.fare)).getText().toString());
        assertTrue(travel.findViewById(R.id.breaksPolicyLayout).isShown());
        // This fare brings up the policy-break panel, whose reason must name the limit.
        assertTrue(((TextView) travel.findViewById(R.id.breakPolicyBecause)).getText().toString().contains("policy limit of 400"));

        // Opening the fare's rules starts the web page activity, whose body text holds the
        // restrictions section.
        flight.findViewById(R.id.btnInclusions).performClick();
        Activity rules = follow(travel, WebviewActivity.class).get();
        assertTrue(rules.getIntent().getStringExtra("body_text").contains("<h3><font color=\"#1A5E9A\">Restrictions</font></h3>"));
        assertTrue(AppRunner.texts(rules.getWindow().getDecorView()).contains("Inclusions"));

        // Without a reason the booking is refused with a toast, and no dialog is left showing.
        travel.findViewById(R.id.btnConfirm).performClick();
        AppRunner.idleUntil(() -> false, 200);
        assertEquals(travel.getString(R.string.alert_must_select_response), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        travel.findViewById(R.id.btnResponse).performClick();
        // Picks the second reason in the list. Its text then replaces the response button's label.
        choose(latestAlert(), 1);
        assertEquals("No cheaper option at a suitable time", ((TextView) travel.findViewById(R.id.btnResponse)).getText().toString());
        travel.findViewById(R.id.btnConfirm).performClick();
        // The confirmation must name the total. Because this trip also has a hotel and a car, it
        // must also carry the notice about the other bookings.
        AlertDialog confirm = latestAlert();
        String message = AppRunner.texts(confirm.getWindow().getDecorView()).toString();
        assertTrue(message, message.contains("$331.00"));
        assertTrue(message, message.contains(travel.getString(R.string.fare_change_hotel_car_or_transfer)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The positive answer books the change and starts the details activity, which offers the
        // call to the agent.
        ActivityController<DetailsActivity> details = follow(travel, DetailsActivity.class);
        List<String> texts = AppRunner.texts(details.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(details.get().getString(R.string.flight_change_booking)));
        assertTrue(details.get().findViewById(R.id.btn_call_agent).isEnabled());
        // Reads booking 1001 back from the server. The new departure must match to the minute (the
        // first 16 characters of the iso form), and the class code must be J.
        JsonObject changed = flight(segment(booking(1001), 1101));
        assertEquals(iso(when).substring(0, 16), changed.getAsJsonObject("depart").get("local").getAsString().substring(0, 16));
        assertEquals("J", changed.getAsJsonObject("class").get("code").getAsString());

        details.get().findViewById(R.id.btn_no_thanks).performClick();
        // After "No thanks" the details activity is moved through pause and stop. The next
        // activity it started must be the trips screen, carrying the changed-flight message as an
        // extra.
        details.pause().stop();
        Intent home = shadowOf(details.get()).getNextStartedActivity();
        assertEquals(TravelActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(travel.getString(R.string.flight_change_flight_been_changed), home.getStringExtra("message"));
    }

    /**
     * [31] On a trip of flights only: a fare whose rules must be accepted is refused until they
     * are read; an undone pick hides the confirmation; the change books and the trips list tells so.
     */
    @Test
    public void changesAFlightOnlyTripOnceItsFareRulesAreRead() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, SAM, PASSWORD);
        openSegment(travel, 2002, 2202);
        // Ten days ahead at 15:00, applied to the second flight of this trip (row 1).
        Calendar when = day(10, 15, 0);
        searchNewDeparture(travel, 1, when);

        // The first offer, whatever its time, and its first fare.
        View flight = pickFlight(travel, null, 0);
        assertTrue(AppRunner.idleUntil(() -> travel.findViewById(R.id.btnConfirm).isShown(), 15000));
        assertFalse(travel.findViewById(R.id.breaksPolicyLayout).isShown());
        // Tapping the picked flight again undoes the pick and hides the confirm button. The flight
        // is then picked once more.
        flight.performClick();
        AppRunner.idleUntil(() -> false, 200);
        assertFalse(travel.findViewById(R.id.btnConfirm).isShown());
        flight = pickFlight(travel, null, 0);
        assertTrue(AppRunner.idleUntil(() -> travel.findViewById(R.id.btnConfirm).isShown(), 15000));

        travel.findViewById(R.id.btnConfirm).performClick();
        AppRunner.idleUntil(() -> false, 200);
        // This fare's rules must be read first, so confirming before opening them only shows a
        // toast.
        assertEquals(travel.getString(R.string.alert_must_read_rules), ShadowToast.getTextOfLatestToast());

        flight.findViewById(R.id.btnInclusions).performClick();
        // Opening the rules page counts as reading them. The started activity is taken off the
        // queue so later waits do not see it.
        follow(travel, WebviewActivity.class);
        travel.findViewById(R.id.btnConfirm).performClick();
        AlertDialog confirm = latestAlert();
        String message = AppRunner.texts(confirm.getWindow().getDecorView()).toString();
        assertTrue(message, message.contains(travel.getString(R.string.fare_do_you_accept_rules)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Booking returns to the trips screen. The changed-flight message is then awaited in the
        // latest dialog for up to 15 s.
        ActivityController<TravelActivity> home = follow(travel, TravelActivity.class);
        String changedMessage = travel.getString(R.string.flight_change_flight_been_changed);
        assertTrue(AppRunner.idleUntil(() -> AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(changedMessage), 15000));
        JsonObject changed = flight(segment(booking(2002), 2202));
        // Only the date part of the departure is compared here, and the class code must be V.
        assertEquals(iso(when).substring(0, 10), changed.getAsJsonObject("depart").get("local").getAsString().substring(0, 10));
        assertEquals("V", changed.getAsJsonObject("class").get("code").getAsString());
    }

    /**
     * [32] New hotel dates after the cancellation policy: a check-out before the check-in is
     * refused with the server's reason; a later arrival is taken.
     */
    @Test
    public void changesHotelDates() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, ALEX, PASSWORD);
        openSegment(travel, 1001, 1102);
        // For a hotel, the cancellation policy is accepted first, and then the dates dialog opens.
        AlertDialog dates = openDualTimeDialog(travel, true);
        // Sets check-out to today at 10:00, before the current check-in. The server refuses it,
        // and its reason ("1 to 30 nights") must appear in a dialog.
        pickDateTime(dates.findViewById(R.id.dialogBottomDate), day(0, 10, 0));
        confirmChange(travel, dates);
        assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("1 to 30 nights"), 5000));
        latestAlert().dismiss();

        // Check-in two days ahead at 14:00 and check-out three days ahead at 10:00 make one night,
        // so the stored duration is 1.
        dates = openDualTimeDialog(travel, true);
        pickDateTime(dates.findViewById(R.id.dialogTopDate), day(2, 14, 0));
        pickDateTime(dates.findViewById(R.id.dialogBottomDate), day(3, 10, 0));
        confirmChange(travel, dates);
        assertTrue(AppRunner.idleUntil(() -> travel.getString(R.string.alert_change_requested).equals(ShadowToast.getTextOfLatestToast()), 15000));
        JsonObject hotel = segment(booking(1001), 1102);
        // Compares dates only: the first 10 characters, yyyy-MM-dd, of the iso form.
        assertEquals(iso(day(2, 14, 0)).substring(0, 10), hotel.getAsJsonObject("checkIn").get("local").getAsString().substring(0, 10));
        assertEquals(iso(day(3, 10, 0)).substring(0, 10), hotel.getAsJsonObject("checkOut").get("local").getAsString().substring(0, 10));
        assertEquals(1, hotel.get("duration").getAsInt());
    }

    /** [33] New car-hire pick-up and drop-off times. */
    @Test
    public void changesCarHireTimes() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, ALEX, PASSWORD);
        openSegment(travel, 1001, 1103);
        // For a car there is no policy step; the pick-up and drop-off dialog opens directly.
        AlertDialog times = openDualTimeDialog(travel, false);
        // the device turned with the time picker open: the picker and the times stay
        times.findViewById(R.id.dialogTopDate).performClick();
        AlertDialog picker = latestAlert();
        // Switching the qualifiers to landscape and sending a configuration change to the runner's
        // controller turns the screen while the picker is open. The same picker must still be the
        // latest dialog, and both dialogs must still show.
        RuntimeEnvironment.setQualifiers("+land");
        AppRunner.controller.configurationChange();
        assertTrue(latestAlert() == picker && picker.isShowing() && times.isShowing());
        // The picker that survived the turn is cancelled, and both times are then set through
        // fresh pickers.
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pickDateTime(times.findViewById(R.id.dialogTopDate), day(1, 10, 30));
        pickDateTime(times.findViewById(R.id.dialogBottomDate), day(3, 12, 0));
        // OK alone sends the car change; unlike the hotel, there is no warning dialog to accept.
        times.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(AppRunner.idleUntil(() -> travel.getString(R.string.alert_change_requested).equals(ShadowToast.getTextOfLatestToast()), 15000));
        JsonObject car = segment(booking(1001), 1103);
        // Pick-up one day ahead at 10:30 and drop-off three days ahead at 12:00, each compared to
        // the minute.
        assertEquals(iso(day(1, 10, 30)).substring(0, 16), car.getAsJsonObject("pickup").get("local").getAsString().substring(0, 16));
        assertEquals(iso(day(3, 12, 0)).substring(0, 16), car.getAsJsonObject("dropOff").get("local").getAsString().substring(0, 16));
    }

    /** [34] A transfer is changed through the agent: its confirmation number and a call. */
    @Test
    public void changesATransferThroughTheAgent() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, ALEX, PASSWORD);
        openSegment(travel, 1002, 1204);
        // Changing a transfer opens the agent screen, headed with the transfer's confirmation
        // number.
        travel.findViewById(R.id.btnChange).performClick();
        assertTrue(AppRunner.idleUntil(() -> travel.findViewById(R.id.btn_call_agent) != null && travel.findViewById(R.id.btn_call_agent).isShown(), 15000));
        assertEquals("TR1204", ((TextView) travel.findViewById(R.id.header_title)).getText().toString());

        while (shadowOf(travel).peekNextStartedActivity() != null) shadowOf(travel).getNextStartedActivity();
        // The loop above drains the activities started so far, so the next recorded intent is the
        // one the call button starts.
        travel.findViewById(R.id.btn_call_agent).performClick();
        Intent dial = shadowOf(travel).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The data string is URI-encoded. Decoding it gives the agent's number with its spaces.
        assertEquals("tel:+64800 555 000", Uri.decode(dial.getDataString()));
    }

    /** Changes are premium: without the subscription a change offers the subscription instead. */
    @Test
    public void changesStayBehindThePurchase() throws Exception {
        // With no purchased SKU, a change must offer the subscription instead of the departures
        // dialog.
        IInAppBillingService.Store.purchasedSkus.clear();
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, ALEX, PASSWORD);
        openSegment(travel, 1001, 1101);
        travel.findViewById(R.id.btnChange).performClick();
        AppRunner.idleUntil(() -> false, 300);
        List<String> texts = new ArrayList<>();
        // Texts of every dialog still showing are gathered, so the check does not depend on which
        // dialog opened last.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing()) texts.addAll(AppRunner.texts(shown.getWindow().getDecorView()));
        }
        assertTrue(texts.toString(), texts.contains(travel.getString(R.string.billing_dialog_title)));
        assertFalse(texts.toString(), texts.contains(travel.getString(R.string.flight_change_flight_departures)));
    }

    //region Helpers

    /** Opens the trip from the trips list and the segment from the trip, as a user taps them. */
    private static void openSegment(TravelActivity travel, int bookingId, int segmentId) {
        // Waits up to 15 s for the trip card tagged with this booking id.
        assertTrue(AppRunner.idleUntil(() -> trip(travel.getWindow().getDecorView(), bookingId) != null, 15000));
        // Taps up to three times until the segment list appears, closing the interstitial ad a tap
        // may show in between.
        for (int tap = 0; tap < 3 && travel.findViewById(R.id.listBookings) == null; tap++) {
            trip(travel.getWindow().getDecorView(), bookingId).performClick();
            AppRunner.idleUntil(() -> travel.findViewById(R.id.listBookings) != null || ad() != null, 5000);
            // The interstitial ad a first tap may show; closing it leaves the user on the list.
            if (ad() != null) ad().dismiss();
            AppRunner.idleUntil(() -> false, 300);
        }
        assertNotNull(travel.findViewById(R.id.listBookings));
        AppRunner.frames(travel, 500);
        ListView list = travel.findViewById(R.id.listBookings);
        // The segment is found by its adapter item's id, not by position. It is clicked with a
        // view the adapter builds for that position.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Segment && ((Segment) item).id == segmentId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                AppRunner.frames(travel, 800);
                return;
            }
        }
        throw new AssertionError("The trip shows no segment " + segmentId);
    }

    /**
     * Treats a showing dialog whose only text is "Ad" as the interstitial, and returns null when
     * there is none.
     */
    private static Dialog ad() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppRunner.texts(dialog.getWindow().getDecorView()).equals(List.of("Ad"))) return dialog;
        }
        return null;
    }

    /**
     * Collects every view with the id, depth-first. The flight dialog holds one date field per
     * flight, and findViewById would return only the first.
     */
    private static void views(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private static View trip(View view, int bookingId) {
        // A trip card must match both the view id and the trip-id tag. Integer.equals returns
        // false for a missing tag, so untagged views are passed over.
        if (view.getId() == R.id.trip && Integer.valueOf(bookingId).equals(view.getTag(R.id.TAG_TRIP_ID))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = trip(((ViewGroup) view).getChildAt(i), bookingId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Change Flight, a new departure for the row-th flight of the list, OK, and the search's results. */
    private static void searchNewDeparture(TravelActivity travel, int row, Calendar when) {
        travel.findViewById(R.id.btnChange).performClick();
        AlertDialog flights = latestAlert();
        List<View> dates = new ArrayList<>();
        // Takes the date field of the row-th flight. An index past the last flight throws from the
        // list.
        views(flights.getWindow().getDecorView(), R.id.dialogDate, dates);
        pickDateTime(dates.get(row), when);
        flights.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Allows up to 8 s for the search results to have at least one child.
        assertTrue(AppRunner.idleUntil(() -> travel.findViewById(R.id.flights_list) != null
                && ((ViewGroup) travel.findViewById(R.id.flights_list)).getChildCount() > 0, 8000));
        AppRunner.frames(travel, 300);
    }

    /** Taps the offered flight leaving at that time (or the first) and takes the fare at that place of the fare list. */
    private static View pickFlight(TravelActivity travel, String departs, int fare) {
        // The offers sit in the first child of the results. The scan starts at child 1, so child 0
        // is never picked.
        ViewGroup offers = (ViewGroup) ((ViewGroup) travel.findViewById(R.id.flights_list)).getChildAt(0);
        for (int i = 1; i < offers.getChildCount(); i++) {
            View flight = offers.getChildAt(i);
            if (departs == null || departs.equals(((TextView) flight.findViewById(R.id.departTime)).getText().toString())) {
                flight.performClick();
                // Tapping the offer opens its fare list, and fare is the position picked there.
                choose(latestAlert(), fare);
                return flight;
            }
        }
        throw new AssertionError("No flight leaves at " + departs);
    }

    /** Change on a hotel (after accepting its cancellation policy) or a car: the two-times dialog. */
    private static AlertDialog openDualTimeDialog(TravelActivity travel, boolean policy) {
        travel.findViewById(R.id.btnChange).performClick();
        AppRunner.idleUntil(() -> false, 300);
        // Hotels first show a cancellation policy dialog with an accept view. It gets up to 5 s to
        // appear before it is accepted.
        if (policy) {
            assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.accept) != null, 5000));
            ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
            AppRunner.idleUntil(() -> false, 300);
        }
        AlertDialog dialog = latestAlert();
        // The dates dialog is recognised by its second date field.
        assertNotNull(dialog.findViewById(R.id.dialogBottomDate));
        return dialog;
    }

    /** OK on the dates, then OK on the warning that a charge may apply. */
    private static void confirmChange(TravelActivity travel, AlertDialog dates) {
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog warning = latestAlert();
        // The warning is checked by its text before it is accepted.
        assertTrue(AppRunner.texts(warning.getWindow().getDecorView()).contains(travel.getString(R.string.hotel_change_incur_charge)));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the date field, sets the date and time pickers and presses OK. */
    private static void pickDateTime(View field, Calendar when) {
        field.performClick();
        AppRunner.idleUntil(() -> false, 300);
        // DatePicker takes the zero-based Calendar month as it is, and the time picker takes the
        // 24-hour hour.
        AlertDialog picker = latestAlert();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(when.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(when.get(Calendar.MINUTE));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> false, 200);
    }

    private static AlertDialog latestAlert() {
        // Lets queued UI work run for 200 ms, then casts the latest dialog. If the latest dialog
        // is a plain Dialog, the cast throws ClassCastException.
        AppRunner.idleUntil(() -> false, 200);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // performItemClick runs the dialog's item listener for that position, as a tap on the row
        // would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        AppRunner.idleUntil(() -> false, 300);
    }

    /** Starts the activity the app asked for, keeping its controller to move it through its life. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        // Skips what the app asked of the system on the way (a permission request).
        assertTrue(AppRunner.idleUntil(() -> {
            // An intent with no component is a request to the system, such as a permission
            // request, and is discarded. The wait ends at the first intent that names a class.
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) shadowOf(from).getNextStartedActivity();
            return next != null && next.getComponent() != null;
        }, 8000));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Robolectric records the start instead of launching it. The activity is therefore built
        // from the recorded intent, and setup takes it through create to resume.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        AppRunner.idleUntil(() -> false, 500);
        return controller;
    }

    /** That many days from today at that time of day, on the device's clock. */
    private static Calendar day(int days, int hour, int minute) {
        // Starts from the current date and time in the default zone, adds the days, then sets
        // hour, minute and second; milliseconds are left as they were. For example, day(2, 9, 0)
        // is two days from now at 09:00:00.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, days);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        when.set(Calendar.SECOND, 0);
        return when;
    }

    private static String iso(Calendar when) {
        // The pattern always yields 16 characters. substring(0, 16) therefore compares to the
        // minute, and substring(0, 10) compares the date.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(when.getTime());
    }

    private static JsonObject booking(int id) throws IOException {
        // Requests the booking from the local API server as the signed-in user, with the access
        // token stored at sign-in. Any answer other than 200 fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ApiServer.DEFAULT_PORT + "/travel/booking/" + id).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + PrefUtils.getToken().getAccessToken());
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // Reads the body whole as UTF-8 and parses it with Gson into a JSON object.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static JsonObject segment(JsonObject booking, int id) {
        // Finds the segment by its id field in the booking's segments array. A missing id fails
        // the test.
        for (JsonElement segment : booking.getAsJsonArray("segments")) {
            if (segment.getAsJsonObject().get("id").getAsInt() == id) return segment.getAsJsonObject();
        }
        throw new AssertionError("The server's booking has no segment " + id);
    }

    private static JsonObject flight(JsonObject air) {
        // Returns the first entry of the air segment's flights array, which is the only flight
        // these checks read.
        return air.getAsJsonArray("flights").get(0).getAsJsonObject();
    }
    //endregion
}
