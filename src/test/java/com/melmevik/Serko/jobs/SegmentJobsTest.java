/*
 * Drives the segment screens of one booked trip and checks what each segment type shows and what
 * its buttons start. Each test goes through openSegment, which signs in with the TripJobsTest
 * helpers, opens the trip and taps the list row named by one of the position constants. tapRow and
 * back run frames after each tap, so the screen has settled before anything is asserted. Changes
 * are then confirmed by reading booking 1001 back from the test server through serverBooking and
 * serverSegment. The test that needs the subscription adds its SKU to the billing stub before the
 * segment opens.
 */
package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.SeatMap;
import com.melmevik.Serko.api.SeatMapRow;
import com.melmevik.Serko.api.SeatMapSeat;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.enums.SeatTypes;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.widget.SlidingUpPanelLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The segments of a booked trip: flight, hotel, car and transfer, and what each offers. */
public class SegmentJobsTest extends AppTest {
    /**
     * ALEX is the user whose trips include TRIP, and TRIP is the label the helpers wait for on the
     * trips list and tap to open the trip.
     */
    private static final String ALEX = "alex.traveller@example.com";
    private static final String TRIP = "WELLINGTON CLIENT VISIT";
    // Rows of trip 1001 on its screen, after the header: transfer, flight, car, hotel, flight.
    private static final int TRANSFER = 1, FLIGHT = 2, CAR = 3, HOTEL = 4;

    /** Signs in, opens the Wellington trip and taps the segment row at this list position. */
    private static TravelActivity openSegment(int position) {
        // home signs in and waits until the trip is listed, and openTrip then shows its segments.
        // Row 0 is the header, so TRANSFER = 1 is the first segment row.
        TravelActivity travel = TripJobsTest.home(ALEX, TRIP);
        TripJobsTest.openTrip(travel, TRIP);
        tapRow(travel, position);
        return travel;
    }

    private static void tapRow(TravelActivity travel, int position) {
        ListView list = travel.findViewById(R.id.listBookings);
        // Passing a null view still runs the list's item-click listener with the position and the
        // adapter's id for it. The 800 ms of frames afterwards let the segment screen finish
        // opening before callers look up its views.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        AppRunner.frames(travel, 800);
    }

    private static List<String> texts(TravelActivity travel) {
        return AppRunner.texts(travel.getWindow().getDecorView());
    }

    private static Segment serverSegment(int bookingId, int segmentId) {
        // Reads the segment as the server now holds it, so the asserts see what the app sent
        // rather than what the screen shows.
        return TripJobsTest.serverBooking(bookingId).getSegmentById(true, segmentId, null);
    }

    private static void back(TravelActivity travel) {
        // Pumping frames after back lets the previous screen come back into view before the next
        // tap.
        travel.onBackPressed();
        AppRunner.frames(travel, 500);
    }

    /**
     * [21][29][28] A flight shows its details; online check-in copies the booking reference and
     * opens the airline's page; the loyalty number already on the booking can't be swapped here.
     */
    @Test
    public void showsAFlightAndChecksIn() throws Exception {
        TravelActivity travel = openSegment(FLIGHT);
        List<String> texts = texts(travel);
        // List.contains compares whole strings, so each value must appear as the complete text of
        // one view.
        for (String shown : new String[] {"NZ401", "AIR NEW ZEALAND", "AUCKLAND AIRPORT", "WELLINGTON AIRPORT", "ABC123",
                "Select seat", "Snack", "Economy", "Airbus A320", "AP123456"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        AppRunner.screenshot(travel, "segment-flight");
        // Without the subscription the passenger-experience score is blocked.
        assertEquals(View.VISIBLE, travel.findViewById(R.id.dranelor_blocked).getVisibility());

        View checkIn = travel.findViewById(R.id.btn_online_checkin);
        assertEquals(View.VISIBLE, checkIn.getVisibility());
        // The tap copies the booking reference and shows an alert. The page is only started once
        // the alert's positive button is pressed, so the started intent is read after that click.
        checkIn.performClick();
        ClipboardManager clipboard = (ClipboardManager) travel.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AlertDialog copied = TripJobsTest.latestAlert();
        assertTrue(TripJobsTest.dialogTexts(copied).contains(travel.getString(R.string.alert_booking_reference_copied)));
        copied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition never holds, so this just runs the looper for 200 ms.
        AppRunner.idleUntil(() -> false, 200);
        Intent page = TripJobsTest.started(travel);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost:8089/checkin", page.getDataString());

        travel.findViewById(R.id.btnLoyaltyNumber).performClick();
        AlertDialog loyalty = TripJobsTest.latestAlert();
        // The loyalty dialog offers a single item. Choosing it only shows the contact-the-agent
        // message, and the server still holds one frequent-flyer membership, so nothing was
        // swapped.
        assertEquals(1, loyalty.getListView().getAdapter().getCount());
        shadowOf(loyalty).clickOnItem(0);
        assertTrue(TripJobsTest.dialogTexts(TripJobsTest.latestAlert()).contains(travel.getString(R.string.contact_agent_for_loyalty_changes)));
        assertEquals(1, TripJobsTest.serverBooking(1001).frequentFlyerMemberships.size());
    }

    /**
     * [27][30] With the subscription: the seat map; a taken seat is refused, a free one is booked
     * on the server; the flight's passenger-experience rating opens its own screen.
     */
    @Test
    public void picksASeatAndSeesTheFlightRating() throws Exception {
        // The SKU goes into the billing stub before the screen opens, so the flight screen is
        // built with the subscription already held.
        IInAppBillingService.Store.purchasedSkus.add("premium_subscription_4");
        TravelActivity travel = openSegment(FLIGHT);
        // The seat map comes straight from the API so the test knows which seat ids are free and
        // taken. The loops keep the first seat of each type they meet.
        SeatMap map = ApiClient.getApiService().getAirSeatMap(1001, 1101).blockingFirst();
        SeatMapSeat free = null, taken = null;
        for (SeatMapRow row : map.rows) {
            for (SeatMapSeat seat : row.seats) {
                if (free == null && seat.type == SeatTypes.Empty) free = seat;
                if (taken == null && seat.type == SeatTypes.Occupied) taken = seat;
            }
        }

        travel.findViewById(R.id.btnSelectSeat).performClick();
        AppRunner.frames(travel, 1500);
        // The user pulls the seat map up.
        ((SlidingUpPanelLayout) travel.findViewById(R.id.sliding_layout)).expandPane();
        AppRunner.frames(travel, 800);
        // Seat views carry their seat id as the view tag, which is how the map's seats are found.
        View takenView = travel.getWindow().getDecorView().findViewWithTag(taken.id);
        assertNotNull("seat " + taken.id + " on screen", takenView);
        AppRunner.screenshot(travel, "segment-seatmap");
        takenView.performClick();
        // Tapping a taken seat only shows a toast naming it; nothing is sent.
        assertEquals(travel.getString(R.string.seat, taken.id), ShadowToast.getTextOfLatestToast());

        // A free seat asks for confirmation. After the positive button, the server is polled until
        // the flight's seatingRequirements equals that seat id.
        travel.getWindow().getDecorView().findViewWithTag(free.id).performClick();
        TripJobsTest.clickButton(DialogInterface.BUTTON_POSITIVE);
        final String seatId = free.id;
        assertTrue(AppRunner.idleUntil(() -> seatId.equals(flight(TripJobsTest.serverBooking(1001)).seatingRequirements), 5000));
        AppRunner.frames(travel, 800);

        // Back on the flight (the seat change returns there): its rating.
        View rating = travel.findViewById(R.id.dranelor_layout);
        // With the subscription the rating view shows, whereas showsAFlightAndChecksIn sees the
        // blocked view instead.
        assertEquals(View.VISIBLE, travel.findViewById(R.id.dranelor).getVisibility());
        rating.performClick();
        // flight_amenity exists only on the rating screen, so its appearance means the rating
        // screen opened.
        assertTrue(AppRunner.idleUntil(() -> travel.findViewById(R.id.flight_amenity) != null, 5000));
        AppRunner.frames(travel, 500);
        List<String> texts = texts(travel);
        assertTrue(texts.toString(), texts.contains("Air New Zealand"));
        AppRunner.screenshot(travel, "segment-rating");
    }

    /**
     * The first flight of air segment 1101 is the one whose seat the test changes.
     */
    private static Flight flight(Booking booking) {
        return ((SegmentAir) booking.getSegmentById(true, 1101, null)).flights.get(0);
    }

    /**
     * [22][25][28] A hotel: its phone, the map with directions and taxis, and a hotel loyalty
     * number added to the booking.
     */
    @Test
    public void showsAHotelItsMapAndTaxisAndAddsALoyaltyNumber() throws Exception {
        TravelActivity travel = openSegment(HOTEL);
        List<String> texts = texts(travel);
        assertTrue(texts.toString(), texts.contains("1 Example Street"));
        AppRunner.screenshot(travel, "segment-hotel");
        travel.findViewById(R.id.topPhoneNo).performClick();
        // Tapping the phone number starts an intent with a tel: URI for the hotel's number.
        assertEquals("tel:+6440000000", TripJobsTest.started(travel).getDataString());

        travel.findViewById(R.id.mapBtnTop).performClick();
        AppRunner.frames(travel, 800);
        travel.findViewById(R.id.btnDirections).performClick();
        assertEquals("google.navigation:q=-41.288900,174.777200", TripJobsTest.started(travel).getDataString());
        travel.findViewById(R.id.btnCallTaxi).performClick();
        // The taxi list arrives later, so the test waits for a showing AlertDialog before counting
        // its items.
        assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        AlertDialog taxis = TripJobsTest.latestAlert();
        assertTrue(taxis.getListView().getAdapter().getCount() > 0);
        shadowOf(taxis).clickOnItem(0);
        assertTrue(TripJobsTest.started(travel).getDataString().startsWith("tel:+"));

        // back leaves the map for the hotel details, where the loyalty button is.
        back(travel);
        travel.findViewById(R.id.btnLoyaltyNumber).performClick();
        shadowOf(TripJobsTest.latestAlert()).clickOnItem(0);
        // The toast marks the end of the request. The server booking then holds one hotel
        // membership with the expected number.
        assertTrue(AppRunner.idleUntil(() -> travel.getString(R.string.loyalty_added).equals(ShadowToast.getTextOfLatestToast()), 5000));
        List<Membership> onBooking = TripJobsTest.serverBooking(1001).hotelLoyaltyMemberships;
        assertEquals(1, onBooking.size());
        assertEquals("HH998877", onBooking.get(0).number);
    }

    /** [26] Cancel the hotel alone: its policy first, then only that segment is cancelled on the server. */
    @Test
    public void cancelsTheHotelAfterItsPolicy() throws Exception {
        TravelActivity travel = openSegment(HOTEL);
        travel.findViewById(R.id.btnCancel).performClick();
        // Cancelling first shows the policy dialog. Its accept view is only present once the
        // policy has loaded.
        assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.accept) != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        // Segment 1102 turns Cancelled while the booking keeps its Ticketed status, so only the
        // hotel was cancelled.
        assertTrue(AppRunner.idleUntil(() -> "Cancelled".equals(serverSegment(1001, 1102).status), 5000));
        assertEquals("Ticketed", TripJobsTest.serverBooking(1001).status);
        // The app returns to the trips list; the trip, opened again, has no hotel.
        assertTrue(AppRunner.idleUntil(() -> TripJobsTest.shows(travel, TRIP), 5000));
        TripJobsTest.openTrip(travel, TRIP);
        List<String> texts = texts(travel);
        assertTrue(texts.toString(), texts.contains("AVIS"));
        // Reopened, the trip still lists the car (AVIS), but no text contains HOTEL.
        assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.contains("HOTEL")));
    }

    /** [23][25] A car: pick-up and drop-off, and the pick-up place on the map. */
    @Test
    public void showsACarAndItsPickupOnTheMap() throws Exception {
        TravelActivity travel = openSegment(CAR);
        List<String> texts = texts(travel);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("Toyota Corolla")));
        AppRunner.screenshot(travel, "segment-car");
        travel.findViewById(R.id.mapBtnTop).performClick();
        AppRunner.frames(travel, 800);
        travel.findViewById(R.id.btnDirections).performClick();
        // The directions intent carries the car pick-up's coordinates, which differ from the
        // hotel's.
        assertEquals("google.navigation:q=-41.327200,174.805300", TripJobsTest.started(travel).getDataString());
    }

    /** [24][26] A transfer: driver and links opened in the browser; cancelling it cancels that segment. */
    @Test
    public void showsATransferAndCancelsIt() throws Exception {
        TravelActivity travel = openSegment(TRANSFER);
        List<String> texts = texts(travel);
        assertTrue(texts.toString(), texts.contains("Sam Driver"));
        AppRunner.screenshot(travel, "segment-transfer");
        travel.findViewById(R.id.btn_eticket).performClick();
        // The e-ticket button opens the page for transfer 1104 with ACTION_VIEW.
        assertEquals("http://localhost:8089/transfers/1104/eticket", TripJobsTest.started(travel).getDataString());

        travel.findViewById(R.id.btnCancel).performClick();
        TripJobsTest.clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.idleUntil(() -> "Cancelled".equals(serverSegment(1001, 1104).status), 5000));
        // Cancelling the transfer leaves flight segment 1101 uncancelled on the server.
        assertFalse("Cancelled".equals(serverSegment(1001, 1101).status));
    }
}
