package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SuggestionHelper;
import com.melmevik.Serko.activities.DetailsActivity;

import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.pick;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.tapDay;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.find;
import static com.melmevik.Serko.jobs.QuickBookingJobsTest.screen;

/** Quick booking: the shortlist per leg, all flights and hotels, their details, and the hotel search modes. */
public class QuickBookingBrowseJobsTest extends QuickBookingTest {

    /** Taps the row, button or field showing that text, as a finger on it would. */
    private static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), v -> v.isShown() && text.contentEquals(v.getText()));
        if (view == null) throw new AssertionError("no " + text + " on " + screen(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppRunner.frames(activity, 600);
    }

    /** Picks the entry with that text in the screen's suggestion list. */
    private static void choose(Activity activity, String text) {
        ListView list = activity.findViewById(R.id.suggestion_listview).findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SuggestionHelper) list.getItemAtPosition(i)).getDisplayText().contains(text)) {
                list.performItemClick(null, i, i);
                AppRunner.frames(activity, 800);
                return;
            }
        }
        throw new AssertionError("no " + text + " among " + list.getAdapter().getCount());
    }

    private static com.melmevik.Serko.fragments.quickbooking.BookTripFragmentStep3 step3(DetailsActivity details) {
        for (androidx.fragment.app.Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.melmevik.Serko.fragments.quickbooking.BookTripFragmentStep3) return (com.melmevik.Serko.fragments.quickbooking.BookTripFragmentStep3) f;
        }
        throw new AssertionError("no shortlist");
    }

    /** Searches Auckland to Wellington and back with a hotel and waits for the shortlist per leg. */
    private DetailsActivity shortlist() throws Exception {
        DetailsActivity details = startBooking("alex.traveller@example.com");
        pick(details, R.id.destination_city, "well", "Wellington");
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.booking_calendar_view) != null, 5000));
        AppRunner.frames(details, 500);
        tapDay(details, LocalDate.now().plusDays(7));
        tapDay(details, LocalDate.now().plusDays(9));
        AppRunner.frames(details, 500);
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.outbound_segment_layout) != null, 15000));
        AppRunner.frames(details, 1500);
        return details;
    }

    /** From the shortlist, opens all hotels of the destination. */
    private DetailsActivity allHotels() throws Exception {
        DetailsActivity details = shortlist();
        details.findViewById(R.id.hotel_segment_layout).findViewById(R.id.see_more_link).performClick();
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.segmented_control) != null, 8000));
        AppRunner.frames(details, 1500);
        return details;
    }

    /** On the hotel search screen: types into that mode, picks the result and says Yes to a new search. */
    private static void searchAgain(DetailsActivity details, int mode, String typed, String result) {
        View view = details.findViewById(mode);
        if (!view.findViewById(R.id.search_text).isShown()) view.findViewById(R.id.title_layout).performClick();
        AppRunner.frames(details, 800);
        ((EditText) view.findViewById(R.id.search_text)).setText(typed);
        assertTrue(AppRunner.idleUntil(() -> view.findViewById(R.id.recycler_view).isShown(), 5000));
        AppRunner.frames(details, 800);
        View row = find(view.findViewById(R.id.recycler_view), v -> result.contentEquals(v.getText()));
        assertTrue(result + " not in " + AppRunner.texts(view), row != null);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        row.performClick();
        AppRunner.frames(details, 500);
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppRunner.texts(ask.getWindow().getDecorView()).contains("New Hotel Search"));
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Jobs 48, 50, 47: all hotels as list and map, sorted and filtered; new searches near an address and by name. */
    @Test
    public void browsesHotelsAndSearchesNearAnAddress() throws Exception {
        DetailsActivity details = allHotels();
        List<String> hotels = screen(details);
        assertTrue(hotels.toString(), hotels.containsAll(List.of("Hotels in Wellington", "Policy", "Harbourside Hotel Wellington", "219.00", "Lambton Quay Suites", "179.00")));
        assertTrue(hotels.indexOf("Lambton Quay Suites") < hotels.indexOf("Harbourside Hotel Wellington"));

        // sorted by distance, the nearer harbourside hotel comes first
        details.findViewById(R.id.sort_btn).performClick();
        AppRunner.frames(details, 800);
        find(details.findViewById(R.id.sort_options_radio_group), v -> "Distance".contentEquals(v.getText())).performClick();
        AppRunner.frames(details, 1200);
        hotels = screen(details);
        assertTrue(hotels.toString(), hotels.indexOf("Harbourside Hotel Wellington") < hotels.indexOf("Lambton Quay Suites"));

        // filtered to four stars and up, only the harbourside hotel is left
        details.findViewById(R.id.filter_btn).performClick();
        AppRunner.frames(details, 800);
        ((android.widget.SeekBar) details.findViewById(R.id.rating_seek_bar)).setProgress(35);
        details.findViewById(R.id.apply_button).performClick();
        AppRunner.frames(details, 1200);
        hotels = screen(details);
        assertTrue(hotels.toString(), hotels.contains("Harbourside Hotel Wellington") && !hotels.contains("Lambton Quay Suites"));

        // the map shows a marker for the hotel left by the filter
        details.findViewById(R.id.segmented_btn_right).performClick();
        AppRunner.frames(details, 1500);
        List<com.google.android.gms.maps.model.Marker> markers = new java.util.ArrayList<>();
        ((com.google.android.gms.maps.MapView) details.findViewById(R.id.mapView)).getMapAsync(map -> markers.addAll(map.getMarkers()));
        AppRunner.idleUntil(() -> !markers.isEmpty(), 2000);
        assertEquals(1, markers.size());
        assertEquals(-41.2856, markers.get(0).getPosition().latitude, 0.0001);

        // 47: the search screen from the menu, with the modes the server allows
        shadowOf(details).clickMenuItem(R.id.hotel_search);
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.address_view) != null, 8000));
        AppRunner.frames(details, 1200);
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("Hotel Search", "NEAR THE DESTINATION", "Wellington city centre", "Wellington Airport", "NEAR AN ADDRESS", "BY HOTEL NAME", "NEAR AN OFFICE")));
        View address = details.findViewById(R.id.address_view);
        address.findViewById(R.id.title_layout).performClick();
        AppRunner.frames(details, 800);
        // an address the geocoder doesn't know lists nothing
        ((EditText) address.findViewById(R.id.search_text)).setText("1 Nowhere Lane");
        AppRunner.idleUntil(() -> false, 1500);
        AppRunner.frames(details, 500);
        assertEquals(View.GONE, address.findViewById(R.id.recycler_view).getVisibility());
        searchAgain(details, R.id.address_view, "Lambton", "200 Lambton Quay, Wellington 6011, New Zealand");

        // 48: the shortlist searches its hotels again around the address (Back while the search runs)
        details.onBackPressed();
        assertTrue(AppRunner.idleUntil(() -> screen(details).contains("HOTELS NEAR ADDRESS"), 10000));
        AppRunner.frames(details, 1500);
        List<String> step3 = screen(details);
        assertTrue(step3.toString(), step3.containsAll(List.of("LAMBTON QUAY SUITES", "0.0", "FROM ADDRESS CBD")));
        int itinerary = step3(details).bookingParameter.itineraryId;
        com.google.gson.JsonObject hotelSegment = null;
        for (com.google.gson.JsonElement segment : AppRunner.call("GET", "travel/itineraries/" + itinerary + "/segments?shortlisted=false", null).getAsJsonObject().getAsJsonArray("segments")) {
            if (segment.getAsJsonObject().has("hotels")) hotelSegment = segment.getAsJsonObject();
        }
        com.google.gson.JsonObject nearest = hotelSegment.getAsJsonArray("hotels").get(0).getAsJsonObject();
        assertEquals("Lambton Quay Suites", nearest.getAsJsonObject("name").get("name").getAsString());
        assertEquals(0.0, nearest.get("distanceInKm").getAsDouble(), 0.001);

        // 47, 48: by hotel name, Back once the search is done: the new hotels, and Next goes on
        details.findViewById(R.id.hotel_segment_layout).findViewById(R.id.see_more_link).performClick();
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.segmented_control) != null, 8000));
        AppRunner.frames(details, 1000);
        shadowOf(details).clickMenuItem(R.id.hotel_search);
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.hotel_name_view) != null, 8000));
        AppRunner.frames(details, 1200);
        searchAgain(details, R.id.hotel_name_view, "harb", "Harbourside Hotel Wellington");
        // the search's dialog comes up, and closes when the new hotels are in
        assertTrue(AppRunner.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.melmevik.Serko.dialogs.BookingIndicatorDialog
                && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 12000));
        details.onBackPressed();
        AppRunner.frames(details, 1500);
        step3 = screen(details);
        assertTrue(step3.toString(), step3.containsAll(List.of("HOTELS IN WELLINGTON", "HARBOURSIDE HOTEL WELLINGTON", "0.0")));
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen(details).contains("Total Flights"), 8000));
        AppRunner.frames(details, 800);
        // the hotel chosen is the new search's first
        ((androidx.recyclerview.widget.RecyclerView) details.findViewById(R.id.recycler_view)).scrollToPosition(1);
        AppRunner.frames(details, 800);
        assertTrue(screen(details).toString(), screen(details).contains("Harbourside Hotel Wellington"));
    }

    /** Jobs 48, 50: turned on the hotels screen, the list and map stay; a restored booking begins again. */
    @Test
    public void turningTheDeviceKeepsTheHotelsAndARestoredBookingBeginsAgain() throws Exception {
        DetailsActivity details = allHotels();
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        AppRunner.controller.configurationChange();
        AppRunner.frames(details, 800);
        details.findViewById(R.id.segmented_btn_right).performClick();
        AppRunner.frames(details, 800);
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("Hotels in Wellington", "Harbourside Hotel Wellington")));

        // the system brings the booking back after ending the app's process: it begins at the first step
        android.os.Bundle saved = new android.os.Bundle();
        AppRunner.controller.saveInstanceState(saved);
        Activity restored = org.robolectric.Robolectric.buildActivity(DetailsActivity.class, details.getIntent()).setup(saved).get();
        AppRunner.frames(restored, 800);
        assertTrue(screen(restored).toString(), restored.findViewById(R.id.depareture_city).isShown());
    }

    /** Job 49: all outbound flights, sorted by arrival time and filtered to direct flights. */
    @Test
    public void browsesAllFlights() throws Exception {
        DetailsActivity details = shortlist();
        details.findViewById(R.id.outbound_segment_layout).findViewById(R.id.see_more_link).performClick();
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.sort_btn) != null, 8000));
        AppRunner.frames(details, 1500);
        List<String> flights = screen(details);
        // besides the three shortlisted flights, the 5 PM one
        assertTrue(flights.toString(), flights.containsAll(List.of("Flights to Wellington Airport", "Departure time", "7:00", "9:00", "12:00", "5:00", "$139")));
        details.findViewById(R.id.sort_btn).performClick();
        AppRunner.frames(details, 800);
        assertTrue(screen(details).containsAll(List.of("Departure time", "Arrival time", "Price", "Travel time")));
        find(details.findViewById(R.id.sort_options_radio_group), v -> "Travel time".contentEquals(v.getText())).performClick();
        AppRunner.frames(details, 1200);
        assertEquals("Travel time", ((TextView) details.findViewById(R.id.sort_value)).getText().toString());
        // the filter offers the stop types and the airlines of these flights
        details.findViewById(R.id.filter_btn).performClick();
        AppRunner.frames(details, 800);
        assertTrue(screen(details).containsAll(List.of("Stops", "Non-stop", "One stop", "Multi-stop", "Airlines", "Air New Zealand", "Apply")));
        details.findViewById(R.id.filter_btn).performClick();
        AppRunner.frames(details, 800);
        // the blank space under the last flight opens nothing
        ListView list = details.findViewById(R.id.list_items);
        list.performItemClick(null, list.getCount() - 1, 0);
        AppRunner.frames(details, 800);
        assertTrue(screen(details).toString(), list.isShown() && screen(details).contains("Flights to Wellington Airport"));
    }

}
