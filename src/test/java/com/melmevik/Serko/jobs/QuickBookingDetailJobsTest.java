package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BookingSuccessActivity;
import com.melmevik.Serko.activities.DetailsActivity;

import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.pick;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.tapDay;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.find;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.tap;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.choose;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.answer;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.scanNewCard;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.title;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.waitFor;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.screen;

/** Quick booking: a flight's and a hotel's details, break-policy reasons, and the new trip after booking. */
@RunWith(QuickBookingJobsTest.Runner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickBookingDetailJobsTest extends QuickBookingTest {
    private String user = "alex.traveller@example.com";
    /** Typed and picked on step 2, for a user with no default cost centre. */
    private String costCentre;

    /** Searches Auckland to the city (one way, or return with a hotel) and waits for the shortlist. */
    private DetailsActivity shortlist(boolean oneWay, String typed, String city) throws Exception {
        DetailsActivity details = startBooking(user);
        waitFor(details, "Auckland (AKL)", 5000);
        if (oneWay) tap(details, "ONE WAY");
        pick(details, R.id.destination_city, typed, city);
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.booking_calendar_view) != null, 5000));
        AppRunner.frames(details, 500);
        tapDay(details, LocalDate.now().plusDays(7));
        if (!oneWay) tapDay(details, LocalDate.now().plusDays(9));
        AppRunner.frames(details, 500);
        if (costCentre != null) pick(details, R.id.booking_cost_centre, costCentre.substring(0, 3).toLowerCase(), costCentre);
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.outbound_segment_layout) != null, 15000));
        AppRunner.frames(details, 1500);
        return details;
    }

    /** Next to the summary, Next to the outbound flight's payment, and a new card scanned there. */
    private static void payWithNewCard(DetailsActivity details) {
        toPayment(details);
        scanNewCard(details);
    }

    /** Next to the summary, Next to the outbound flight's payment. */
    private static void toPayment(DetailsActivity details) {
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen(details).contains("Total Flights"), 8000));
        AppRunner.frames(details, 800);
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen(details).contains("Outbound Flight Payment"), 8000));
        AppRunner.frames(details, 800);
    }

    /** Books Auckland to Wellington and back with a hotel, through checkout, to the success screen. */
    private BookingSuccessActivity book(DetailsActivity details) throws Exception {
        payWithNewCard(details);
        waitFor(details, "Inbound Flight Payment", 4000);
        tap(details, "1111");
        tap(details, "1111");
        return confirm(details);
    }

    /** From the billing reference on: the reference, approver, trip purpose, rules, and the booking made. */
    private BookingSuccessActivity confirm(DetailsActivity details) throws Exception {
        toConfirm(details);
        return booked(details);
    }

    /** From the billing reference on: the reference, approver, trip purpose and rules, to the confirm screen. */
    private static void toConfirm(DetailsActivity details) {
        tap(details, "Client project");
        details.findViewById(R.id.search_button).performClick();
        waitFor(details, "ACME-02", 3000);
        tap(details, "ACME-02");
        waitFor(details, "Sam Approver", 3000);
        choose(details, "Sam Approver");
        tap(details, "Select Trip purpose");
        choose(details, "Conference");
        details.findViewById(R.id.next_button).performClick();
        AppRunner.frames(details, 600);
        details.findViewById(R.id.next_button).performClick();
        AppRunner.frames(details, 600);
        waitFor(details, "Confirm Booking", 3000);
    }

    /** Hands an activity's result back to the one that started it, as Android does when it closes. */
    private static void returnTo(Activity caller, Activity closed) {
        assertTrue(closed.isFinishing());
        shadowOf(caller).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        AppRunner.frames(caller, 600);
    }

    /** Taps the row inside the view that shows that text. */
    private static void tapRow(View parent, String text) {
        View row = find(parent, v -> v.isShown() && text.contentEquals(v.getText()));
        if (row == null) throw new AssertionError("no " + text + " in " + AppRunner.texts(parent));
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
    }

    /** Job 61: after "Booking confirmed", Done leads back to the trips list, which now shows the new trip. */
    @Test
    public void bookedTripShowsInTheTripList() throws Exception {
        DetailsActivity details = shortlist(false, "well", "Wellington");
        BookingSuccessActivity success = book(details);
        String reference = ((TextView) success.findViewById(R.id.booking_id)).getText().toString();

        success.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(success).getResultCode());
        returnTo(details, success);
        returnTo(travel, details);
        // the trips list comes back to the front
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(travel);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(travel);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(travel, "onPostResume");
        AppRunner.frames(travel, 1000);
        List<String> trips = screen(travel);
        assertTrue(trips.toString(), trips.contains("TRIP TO WELLINGTON (ACME-02)"));
        // in date order, between the trips that were there before
        assertTrue(trips.toString(), trips.indexOf("WELLINGTON CLIENT VISIT") < trips.indexOf("TRIP TO WELLINGTON (ACME-02)")
                && trips.indexOf("TRIP TO WELLINGTON (ACME-02)") < trips.indexOf("SYDNEY CONFERENCE"));
        assertEquals("Ticketed", AppRunner.call("GET", "travel/booking/" + reference, null).getAsJsonObject().get("status").getAsString());
    }

    /** Job 62: from the success screen: share the itinerary, request seats (one picked on the map), and view the new trip. */
    @Test
    public void sharesRequestsSeatsAndViewsTheNewTrip() throws Exception {
        DetailsActivity details = shortlist(false, "well", "Wellington");
        BookingSuccessActivity success = book(details);

        // share: the e-mail chooser with the itinerary's flights
        success.findViewById(R.id.btn_share).performClick();
        android.content.Intent chooser = shadowOf(success).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getExtras().toString(), mail.getExtras().toString().contains("NZ401"));

        // request seats: the seat map of the first flight
        success.findViewById(R.id.btn_request).performClick();
        Activity seats = AppRunner.next(success, com.melmevik.Serko.activities.MakeSeatActivity.class);
        AppRunner.idleUntil(() -> screen(seats).contains("30"), 5000);
        AppRunner.frames(seats, 600);
        assertTrue(screen(seats).toString(), screen(seats).containsAll(List.of("Change Seats NZ401", "A", "F", "30")));
        // a free seat tapped, the one under letter A in row 7: the app asks, and the request reaches the server
        ViewGroup table = seats.findViewById(R.id.listSeats);
        View letter = find(table, v -> "A".contentEquals(v.getText())), row = find(table, v -> "7".contentEquals(v.getText()));
        while (letter.getParent() != table) letter = (View) letter.getParent();
        while (row.getParent() != table) row = (View) row.getParent();
        for (int i = 0; i < table.getChildCount(); i++) {
            View cell = table.getChildAt(i);
            if (cell.getLeft() == letter.getLeft() && cell.getTop() == row.getTop()) cell.performClick();
        }
        AppRunner.frames(seats, 300);
        assertTrue(AppRunner.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Change to seat 7A?"));
        answer(seats, true);
        assertTrue(AppRunner.idleUntil(() -> AppRunner.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Seat Requested"), 5000));
        String reference = ((TextView) success.findViewById(R.id.booking_id)).getText().toString();
        com.google.gson.JsonObject outbound = AppRunner.call("GET", "travel/booking/" + reference, null).getAsJsonObject().getAsJsonArray("segments").get(0).getAsJsonObject();
        assertEquals("7A", outbound.getAsJsonArray("flights").get(0).getAsJsonObject().get("seatingRequirements").getAsString());
        answer(seats, true);

        // view it: the new booking opens on the trips screen
        success.findViewById(R.id.booking_item).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(success).getResultCode());
        returnTo(details, success);
        returnTo(travel, details);
        AppRunner.idleUntil(() -> false, 1500);
        AppRunner.frames(travel, 1000);
        assertTrue(travel.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof com.melmevik.Serko.fragments.booking.BookingFragment));
        assertEquals("Trip to Wellington (ACME-02)", title(travel));
        assertTrue(screen(travel).toString(), screen(travel).containsAll(List.of("AIR NEW ZEALAND NZ401", "AIR NEW ZEALAND NZ424", "LAMBTON QUAY SUITES")));
    }

    /** Jobs 51, 54: a shortlisted flight's fares, fare rules, add-ons and details; the savings of dearer choices. */
    @Test
    public void showsAFlightsFaresRulesAndDetails() throws Exception {
        DetailsActivity details = shortlist(false, "well", "Wellington");
        tapRow(details.findViewById(R.id.outbound_segment_layout), "AIR NEW ZEALAND NZ401");
        waitFor(details, "Continue with this fare", 5000);
        assertEquals("AKL to WLG", title(details));
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("Fares", "Details", "Economy", "$139.00", "$222.00", "Best fare", "Fare rules", "Extras")));

        // the fare's rules, from the server
        tap(details, "Fare rules");
        assertTrue(AppRunner.idleUntil(() -> "Fare Rules".equals(title(details)), 4000));
        AppRunner.frames(details, 600);
        assertTrue(screen(details).toString(), screen(details).toString().contains("Changes are allowed up to 2 hours before departure"));
        details.onBackPressed();
        AppRunner.frames(details, 800);

        // the fare's add-ons
        tap(details, "Extras");
        waitFor(details, "Seat + bag", 4000);
        assertTrue(screen(details).toString(), screen(details).contains("+$35.00"));
        details.onBackPressed();
        AppRunner.frames(details, 800);
        // Flexi's add-ons too
        tap(details, "$139.00");
        tap(details, "$222.00");
        tap(details, "Extras");
        waitFor(details, "Seat + bag", 4000);
        details.onBackPressed();
        AppRunner.frames(details, 800);
        tap(details, "$222.00");

        // the flight's details page
        details.findViewById(R.id.segmented_btn_right).performClick();
        AppRunner.frames(details, 1500);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) details.findViewById(R.id.fragment_pager)).getCurrentItem());
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("AUCKLAND AIRPORT", "WELLINGTON AIRPORT", "7:00AM", "8:05AM", "1H 05M")));

        // 54: Business (over the policy) and the dearer hotel: checkout's potential savings, per leg and stay
        details.findViewById(R.id.segmented_btn_left).performClick();
        AppRunner.frames(details, 1500);
        tap(details, "$445.00");
        tap(details, "Select");
        assertTrue(AppRunner.idleUntil(() -> screen(details).contains("HOTELS IN WELLINGTON"), 5000));
        details.findViewById(R.id.hotel_segment_layout).findViewById(R.id.btn_book_trip_later).performClick();
        AppRunner.frames(details, 1500);
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen(details).contains("Total Flights"), 8000));
        ((androidx.recyclerview.widget.RecyclerView) details.findViewById(R.id.recycler_view)).scrollToPosition(2);
        AppRunner.frames(details, 800);
        assertTrue(screen(details).toString(), details.findViewById(R.id.potential_savings_layout) != null);
        details.findViewById(R.id.potential_savings_layout).performClick();
        waitFor(details, "Potential Savings", 4000);
        // each leg once: the outbound's fare, none for the inbound (its fare is the best), the hotel's stay
        assertEquals(List.of("Potential Savings", "AUCKLAND TO WELLINGTON", "Save with NZD 139.00 on Air New Zealand NZ401 at 7:00AM", "$306.00",
                "HOTEL IN WELLINGTON", "Save with NZD 179.00 at Lambton Quay Suites", "$80.00", "Total potential savings", "NZD", "$386.00"), screen(details));
    }

    /** Job 52: a hotel's rooms, rate rules, details and facilities; a map marker leads there too. */
    @Test
    public void showsAHotelsRoomsRulesDetailsAndFacilities() throws Exception {
        DetailsActivity details = shortlist(false, "well", "Wellington");
        tapRow(details.findViewById(R.id.hotel_segment_layout), "LAMBTON QUAY SUITES");
        waitFor(details, "Rate rules", 5000);
        assertEquals("Lambton Quay Suites", title(details));
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("Rooms", "Details", "Facilities", "Studio suite", "$179.00", "Non-refundable", "$239.00")));

        // the rate's rules, from the server
        tap(details, "Rate rules");
        assertTrue(AppRunner.idleUntil(() -> "Room Rate Rules".equals(title(details)), 4000));
        AppRunner.frames(details, 600);
        assertTrue(screen(details).toString(), screen(details).toString().contains("Kitchenette"));
        details.onBackPressed();
        AppRunner.frames(details, 800);

        // details and facilities
        find(details.getWindow().getDecorView(), v -> v.isShown() && "Facilities".contentEquals(v.getText())).performClick();
        AppRunner.frames(details, 1500);
        List<String> hotel = screen(details);
        assertTrue(hotel.toString(), hotel.contains("Address") && hotel.toString().contains("Free Wi-Fi\nKitchenette"));
        assertTrue(hotel.toString(), hotel.toString().contains("Apartment-style suites in the heart of the city."));
        details.onBackPressed();
        AppRunner.frames(details, 800);

        // from all hotels on the map, a marker's window opens that hotel
        details.findViewById(R.id.hotel_segment_layout).findViewById(R.id.see_more_link).performClick();
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.segmented_control) != null, 8000));
        AppRunner.frames(details, 1000);
        details.findViewById(R.id.segmented_btn_right).performClick();
        AppRunner.frames(details, 1500);
        List<com.google.android.gms.maps.GoogleMap> maps = new java.util.ArrayList<>();
        ((com.google.android.gms.maps.MapView) details.findViewById(R.id.mapView)).getMapAsync(maps::add);
        assertTrue(AppRunner.idleUntil(() -> !maps.isEmpty() && !maps.get(0).getMarkers().isEmpty(), 3000));
        com.google.android.gms.maps.model.Marker harbourside = maps.get(0).getMarkers().stream()
                .filter(m -> m.getPosition().latitude == -41.2856).findFirst().get();
        maps.get(0).getOnInfoWindowClickListener().onInfoWindowClick(harbourside);
        waitFor(details, "Queen room", 5000);
        assertEquals("Harbourside Hotel Wellington", title(details));
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("Queen room", "$219.00", "$289.00")));
    }

    /** Job 56: Auckland to Melbourne, every fare over the policy's limit: checkout asks why. */
    @Test
    public void asksForABreakPolicyReason() throws Exception {
        DetailsActivity details = shortlist(true, "mel", "Melbourne");
        payWithNewCard(details);
        // the flight breaks the policy: a reason is asked for before going on
        waitFor(details, "Breaks travel policy", 4000);
        assertEquals("Select Response", title(details));
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("AIR NEW ZEALAND NZ123", "$429.00",
                "The fare is over the policy limit of 400.", "Reason", "Comment")));
        // without a reason Next stays off
        assertFalse(details.findViewById(R.id.next_button).isEnabled());
        tapRow(details.findViewById(R.id.recycler_view), "Select Response");
        waitFor(details, "Client requirement", 3000);
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("No cheaper option at a suitable time", "Pre-approved by manager")));
        tap(details, "Client requirement");
        assertEquals("Select Response", title(details));
        assertTrue(screen(details).toString(), screen(details).contains("Client requirement"));
        assertTrue(details.findViewById(R.id.next_button).isEnabled());
        details.findViewById(R.id.next_button).performClick();
        AppRunner.frames(details, 600);
        // on to the billing reference
        assertEquals(List.of("Project", "Client project", "Internal"), screen(details));
    }

    /** Job 55: a user with two cards on the profile pays each leg with the card chosen for it. */
    @Test
    public void paysEachLegWithTheCardChosenForIt() throws Exception {
        user = "sam.approver@example.com";
        costCentre = "Sales";
        DetailsActivity details = shortlist(false, "well", "Wellington");
        toPayment(details);
        tap(details, "1111");
        waitFor(details, "Inbound Flight Payment", 4000);
        tap(details, "4444");
        waitFor(details, "Hotel Payment", 4000);
        tap(details, "1111");
        BookingSuccessActivity success = confirm(details);
        // the server's booking: outbound and hotel on the Visa, the return on the MasterCard
        String reference = ((TextView) success.findViewById(R.id.booking_id)).getText().toString();
        List<String> paid = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement segment : AppRunner.call("GET", "travel/booking/" + reference, null).getAsJsonObject().getAsJsonArray("segments")) {
            paid.add(segment.getAsJsonObject().getAsJsonArray("metadata").get(0).getAsJsonObject().get("key").getAsString());
        }
        assertEquals(List.of("9101", "9102", "9101"), paid);
    }

    /** Job 55: a user with a corporate account pays the flight on account; the booking goes through. */
    @Test
    public void paysOnAccount() throws Exception {
        user = "drew.account@example.com";
        DetailsActivity details = shortlist(true, "well", "Wellington");
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen(details).contains("Total Flights"), 8000));
        AppRunner.frames(details, 800);
        // the only payment offered is the company's account: checkout shows it, with no card to pick
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("AIR NEW ZEALAND NZ401", "On Account")));
        details.findViewById(R.id.next_button).performClick();
        AppRunner.frames(details, 800);
        // no payment screen: on to the billing reference
        assertEquals(List.of("Project", "Client project", "Internal"), screen(details));
        toConfirm(details);
        assertTrue(screen(details).toString(), screen(details).contains("On Account"));
        BookingSuccessActivity success = booked(details);
        String reference = ((TextView) success.findViewById(R.id.booking_id)).getText().toString();
        // the server takes the booking only with an on-account payment for the flight
        assertEquals("Ticketed", AppRunner.call("GET", "travel/booking/" + reference, null).getAsJsonObject().get("status").getAsString());
    }
}
