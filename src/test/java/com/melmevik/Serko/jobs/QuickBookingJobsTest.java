package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Filter;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.view.ViewGroup;

import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SuggestionHelper;
import com.melmevik.Serko.activities.BookingSuccessActivity;
import com.melmevik.Serko.activities.DetailsActivity;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.List;
import java.util.function.Predicate;

import org.joda.time.LocalDate;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Quick booking of flights and hotels, from the trips list's "Book a trip" to the new trip. */
@RunWith(QuickBookingJobsTest.Runner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickBookingJobsTest extends QuickBookingTest {
    /**
     * Filters as a device does: performFiltering on a worker thread, the results published on the
     * main looper. (Robolectric's ShadowFilter does both at once on the caller's thread, before
     * SuggestionListView.setAdapter has handed the filter its views, and a filter that waits for a
     * main-thread answer, as the cost centres' does, would hang there.)
     */
    @Implements(Filter.class)
    public static class ShadowLaterFilter extends ShadowFilter {
        @RealObject
        private Filter filter;

        @Implementation
        @Override
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            new Thread(() -> {
                Object results = ReflectionHelpers.callInstanceMethod(Filter.class, filter, "performFiltering", ClassParameter.from(CharSequence.class, constraint));
                new Handler(Looper.getMainLooper()).post(() -> {
                    ReflectionHelpers.callInstanceMethod(Filter.class, filter, "publishResults", ClassParameter.from(CharSequence.class, constraint), ClassParameter.from((Class) results.getClass(), results));
                    if (listener != null) listener.onFilterComplete(ReflectionHelpers.getField(results, "count"));
                });
            }).start();
        }
    }

    /**
     * card.io's classes fail Robolectric's bytecode instrumentation (VerifyError), so they are
     * loaded as they are: the test hands a scanned CreditCard back as the scanner would.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedPackage("io.card").build();
        }
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** Taps a field, types into its suggestion list and picks the suggestion with that text. */
    static void pick(Activity details, int field, String typed, String city) throws Exception {
        tapField(details, field);
        View suggestions = details.findViewById(R.id.suggestion_listview);
        ((EditText) suggestions.findViewById(R.id.field_edit)).setText(typed);
        AppRunner.idleUntil(() -> false, 600);
        ListView list = suggestions.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SuggestionHelper) list.getItemAtPosition(i)).getDisplayText().contains(city)) {
                list.performItemClick(null, i, i);
                AppRunner.frames(details, 800);
                return;
            }
        }
        throw new AssertionError("no suggestion " + city + " among " + list.getAdapter().getCount());
    }

    /** Taps a trip field where a user would: on its label, or on its empty input. */
    static void tapField(Activity activity, int field) {
        View view = activity.findViewById(field);
        View label = view.findViewById(R.id.field_label);
        (label.isShown() ? label : view.findViewById(R.id.field_edit)).performClick();
        AppRunner.frames(activity, 1200);
    }

    /** Taps that day on the booking calendar, moving to later months as needed. */
    static void tapDay(Activity activity, LocalDate day) {
        ViewGroup calendar = activity.findViewById(R.id.booking_calendar_view);
        for (int month = 0; month < 3; month++) {
            TextView cell = find(calendar, v -> v.getTag() instanceof Long && new LocalDate((Long) v.getTag()).equals(day));
            if (cell != null) {
                cell.performClick();
                AppRunner.idleUntil(() -> false, 200);
                return;
            }
            find(calendar, v -> "\u203A".contentEquals(v.getText())).performClick();
        }
        throw new AssertionError("no day " + day);
    }

    static TextView find(View view, Predicate<TextView> test) {
        if (view instanceof TextView && test.test((TextView) view)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row, button or field showing that text (or hint), as a finger on it would. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), v -> v.isShown() && (text.contentEquals(v.getText())
                || v.getText().length() == 0 && v.getHint() != null && text.contentEquals(v.getHint())));
        if (view == null) throw new AssertionError("no " + text + " on " + screen(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppRunner.frames(activity, 600);
    }

    /** Picks the entry showing that text in the screen's list. */
    static void choose(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), v -> v.isShown() && v.getText().toString().contains(text));
        if (view == null) throw new AssertionError("no " + text + " on " + screen(activity));
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) row = (View) row.getParent();
        if (!(row.getParent() instanceof ListView)) {
            tap(activity, ((TextView) view).getText().toString());
            return;
        }
        view = row;
        ListView list = (ListView) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        AppRunner.frames(activity, 800);
    }

    /** Answers the dialog on screen with its positive (or negative) button. */
    static void answer(Activity activity, boolean positive) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(positive ? android.app.AlertDialog.BUTTON_POSITIVE : android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRunner.frames(activity, 300);
    }

    /** Add a new card on a payment screen: the scanner's card comes back and is kept on the profile. */
    static void scanNewCard(Activity details) {
        tap(details, "Add a new card");
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(details).getNextStartedActivity();
        android.content.Intent result = new android.content.Intent();
        result.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 12, 2031, null, null, "ALEX TRAVELLER"));
        shadowOf(details).receiveResult(scan.intent, Activity.RESULT_OK, result);
        AppRunner.frames(details, 300);
        answer(details, true);
    }

    static String title(Activity activity) {
        return String.valueOf(((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    static void waitFor(Activity activity, String text, long ms) {
        boolean shown = AppRunner.idleUntil(() -> screen(activity).contains(text), ms);
        AppRunner.frames(activity, 400);
        assertTrue(text + " not in " + screen(activity), shown);
    }

    static List<String> screen(Activity activity) {
        return AppRunner.texts(activity.getWindow().getDecorView());
    }

    /**
     * Jobs 45, 46, 48, 53, 54, 55 (a scanned new card, then that saved card), 57, 58, 59 (with the
     * required field left empty once), 60, 61:
     * Auckland to Wellington and back with a hotel, from the trips list's "Book a trip".
     */
    @Test
    public void searchesAReturnTripWithAHotelToCheckout() throws Exception {
        DetailsActivity details = startBooking("alex.traveller@example.com");
        // 45: trip type, origin (the profile's default) and a destination picked from suggestions
        waitFor(details, "Auckland (AKL)", 5000);
        List<String> step1 = screen(details);
        assertTrue(step1.toString(), step1.containsAll(List.of("RETURN", "ONE WAY", "HOTEL ONLY", "Auckland (AKL)")));
        pick(details, R.id.destination_city, "well", "Wellington");

        // 46: dates on the calendar; the default cost centre brings its policy and the hotel option
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.booking_calendar_view) != null, 5000));
        AppRunner.frames(details, 500);
        tapDay(details, LocalDate.now().plusDays(7));
        tapDay(details, LocalDate.now().plusDays(9));
        AppRunner.frames(details, 500);
        List<String> step2 = screen(details);
        assertTrue(step2.toString(), step2.containsAll(List.of("8:00AM", "5:00PM", "Wellington - City", "Sales (SALES)")));
        // another cost centre, typed: its suggestions come from the server
        pick(details, R.id.booking_cost_centre, "sal", "Sales - North");
        assertTrue(screen(details).toString(), screen(details).contains("Sales - North (SALES-N)"));
        details.findViewById(R.id.next_button).performClick();

        // 48: after the search (polled until the server reports it done) the shortlist per leg
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.outbound_segment_layout) != null, 15000));
        AppRunner.frames(details, 1500);
        AppRunner.screenshot(details, "qb-shortlist");
        List<String> step3 = screen(details);
        assertTrue(step3.toString(), step3.containsAll(List.of("AUCKLAND TO WELLINGTON", "AIR NEW ZEALAND NZ401",
                "WELLINGTON TO AUCKLAND", "HOTELS IN WELLINGTON", "LAMBTON QUAY SUITES")));

        // 53, 54: the selections confirmed, the summary with the total
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen(details).contains("Total Flights"), 8000));
        AppRunner.frames(details, 800);
        List<String> step4 = screen(details);
        assertTrue(step4.toString(), step4.containsAll(List.of("AIR NEW ZEALAND NZ424", "NZD", "$278.00", "Next Step")));

        // 55: the first open item is the outbound flight's payment
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen(details).contains("Outbound Flight Payment"), 8000));
        AppRunner.frames(details, 800);
        assertTrue(screen(details).toString(), screen(details).contains("Add a new card"));

        // 55: a new card, scanned: the scanner's result comes back to the payment screen, is
        // saved to the profile and then offered for the return flight and the hotel
        scanNewCard(details);
        waitFor(details, "Inbound Flight Payment", 4000);
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("1111", "ALEX TRAVELLER", "12/31")));
        tap(details, "1111");
        assertEquals("Hotel Payment", title(details));
        tap(details, "1111");

        // 57: billing reference: the classification, then a search of its references
        assertEquals(List.of("Project", "Client project", "Internal"), screen(details));
        tap(details, "Client project");
        // a scroll of the list before any search asks for no further page (none is offered)
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.recyclerview.widget.RecyclerView) details.findViewById(R.id.recycler_view)).smoothScrollBy(0, 200);
        AppRunner.frames(details, 1000);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == shown);
        details.findViewById(R.id.search_button).performClick();
        waitFor(details, "ACME-02", 3000);
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("ACME-01", "GLOBEX-01", "INITECH-01")));
        tap(details, "ACME-02");

        // 58: the reference's authorisers to choose from
        waitFor(details, "Sam Approver", 3000);
        assertEquals("Authoriser", title(details));
        assertTrue(screen(details).toString(), screen(details).contains("Morgan Manager"));
        choose(details, "Sam Approver");

        // 59: custom fields; Next with the required purpose empty is refused
        assertEquals("Additional Information", title(details));
        details.findViewById(R.id.next_button).performClick();
        AppRunner.frames(details, 300);
        assertTrue(AppRunner.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Trip purpose is required."));
        answer(details, false);
        assertEquals("Additional Information", title(details));
        tap(details, "Select Trip purpose");
        choose(details, "Conference");
        assertTrue(screen(details).toString(), screen(details).contains("Conference"));
        details.findViewById(R.id.next_button).performClick();
        AppRunner.frames(details, 600);

        // 60: the fare and room rate rules to accept
        assertEquals("Accept Terms", title(details));
        assertTrue(screen(details).toString(), screen(details).containsAll(List.of("Please read and accept the fare rules.",
                "Please read and accept the room rate rules.", "LAMBTON QUAY SUITES", "Accept and continue")));
        details.findViewById(R.id.next_button).performClick();
        AppRunner.frames(details, 600);

        // 61: nothing is left open; the booking is made
        waitFor(details, "Confirm Booking", 3000);
        BookingSuccessActivity success = booked(details);
        // the trip is named after the billing reference; its booking reference is the server's
        assertTrue(screen(success).toString(), screen(success).containsAll(List.of("Booking confirmed",
                "TRIP TO WELLINGTON (ACME-02)", "Booking reference", "Request seats", "Share itinerary", "Done")));
    }

    /**
     * Cancel a booking in progress: on the results, "Cancel Booking" and "Yes" delete the
     * itinerary on the server and close the booking screen.
     */
    @Test
    public void cancelsABookingInProgress() throws Exception {
        DetailsActivity details = startBooking("alex.traveller@example.com");
        waitFor(details, "Auckland (AKL)", 5000);
        tap(details, "ONE WAY");
        pick(details, R.id.destination_city, "chr", "Christchurch");
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.booking_calendar_view) != null, 5000));
        AppRunner.frames(details, 500);
        tapDay(details, LocalDate.now().plusDays(5));
        details.findViewById(R.id.next_button).performClick();
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.outbound_segment_layout) != null, 15000));
        AppRunner.frames(details, 800);
        assertTrue(screen(details).toString(), screen(details).contains("AUCKLAND TO CHRISTCHURCH"));

        shadowOf(details).clickMenuItem(R.id.cancel_booking);
        AppRunner.frames(details, 300);
        assertTrue(AppRunner.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains("Are you sure you want to cancel this booking?"));
        answer(details, true);
        assertTrue(AppRunner.idleUntil(details::isFinishing, 5000));
    }

    /** Job 45: a departure picked instead of the profile's default is kept on Back from step 2. */
    @Test
    public void keepsThePickedDepartureOnBackFromStep2() throws Exception {
        DetailsActivity details = startBooking("alex.traveller@example.com");
        waitFor(details, "Auckland (AKL)", 5000);
        pick(details, R.id.depareture_city, "chr", "Christchurch");
        // the destination picked goes on to step 2, the dates
        pick(details, R.id.destination_city, "well", "Wellington");
        assertTrue(AppRunner.idleUntil(() -> details.findViewById(R.id.booking_calendar_view) != null, 5000));
        AppRunner.frames(details, 500);

        details.onBackPressed();
        assertTrue(AppRunner.idleUntil(() -> shown(details, R.id.depareture_city), 5000));
        AppRunner.frames(details, 800);
        List<String> departure = AppRunner.texts(details.findViewById(R.id.depareture_city));
        assertTrue(departure.toString(), departure.contains("Christchurch (CHC)"));
        assertTrue(screen(details).toString(), screen(details).contains("Wellington (WLG)"));
    }
}
