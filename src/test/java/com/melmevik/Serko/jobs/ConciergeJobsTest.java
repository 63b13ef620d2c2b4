/*
 * Robolectric tests of the travel-day card deck: each signs a user in with a granted location fix
 * in Auckland, opens the deck, swipes to cards by type and checks the intents, fragments, dialogs
 * and app state that each card's buttons produce. prepare runs first and sets up the premium
 * purchase and the location. openCards leads every test into the deck. page and index then find a
 * card by its position in AppApplication.getCards(), so the tests rely on the pager keeping that
 * list's order. The helpers share the static state kept in AppApplication, so some tests clear it
 * before they start.
 */
package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.PreferredTransport;
import com.melmevik.Serko.api.SeatMapSeat;
import com.melmevik.Serko.api.conciergecards.AdvertisingCard;
import com.melmevik.Serko.api.conciergecards.GateOnTimeCard;
import com.melmevik.Serko.api.conciergecards.TravelPreparationCard;
import com.melmevik.Serko.api.enums.ConciergeCardTypes;
import com.melmevik.Serko.api.enums.RatingColour;
import com.melmevik.Serko.api.enums.SeatTypes;
import com.melmevik.Serko.api.responses.ConciergeCardsResponse;
import com.melmevik.Serko.fragments.booking.AirChangeResultFragment;
import com.melmevik.Serko.fragments.booking.MapFragment;
import com.melmevik.Serko.fragments.booking.SeatSelectFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.widget.foldable.FoldableListLayout;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The travel-day cards (premium): the deck, its refresh and each card's actions. */
public class ConciergeJobsTest extends AppTest {
    /**
     * Runs before each test, so the premium purchase and the location fix are in place before any
     * sign-in.
     */
    @Before
    public void prepare() throws Exception {
        // The SKU joins the purchased set of the billing store that this test setup uses.
        IInAppBillingService.Store.purchasedSkus.add("premium_subscription_4");
        inAuckland();
    }

    /** The device allows location and has a fresh fix in central Auckland. */
    static void inAuckland() {
        Context app = RuntimeEnvironment.getApplication();
        // Both fine and coarse location are granted, so a check for either permission passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider, which is the same provider the simulated Location below names.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-36.8485);
        here.setLongitude(174.7633);
        // Stamping the fix with the current time is what makes it the fresh fix the method's
        // comment promises.
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
    }

    /** Signs in and opens the travel-day cards from the side menu (top item 1). */
    static ConciergeActivity openCards(String email) {
        // Every account in these tests shares this password.
        return openCards(AppRunner.signIn(R.id.btn_login_online, email, "Travel2024!"));
    }

    /**
     * This overload takes a screen that is already signed in, for tests that still need the
     * TravelActivity afterwards (to log out, or to post to the server first).
     */
    static ConciergeActivity openCards(TravelActivity travel) {
        // The deck is built from the cards response, so this waits up to 10000 for it; the wait's
        // result is not asserted here.
        AppRunner.idleUntil(() -> AppApplication.getConciergeCardsResponse() != null, 10000);
        AppRunner.tapTop(travel, "Travel Day");
        // Sign-in can queue other activity starts first; this loop discards them one by one until
        // the next queued start is ConciergeActivity, so a ConciergeActivity start must be queued.
        while (!shadowOf(travel).peekNextStartedActivity().getComponent().getClassName().equals(ConciergeActivity.class.getName())) {
            shadowOf(travel).getNextStartedActivity();
        }
        ConciergeActivity cards = AppRunner.next(travel, ConciergeActivity.class);
        // Until the pager adapter exists the deck has no pages to swipe, so the test fails here if
        // it stays null.
        assertTrue(AppRunner.idleUntil(() -> cards.mPagerAdapter != null, 10000));
        AppRunner.frames(cards, 500);
        return cards;
    }

    /** Swipes the deck to the first card of that type and returns the card's view. */
    static View page(ConciergeActivity cards, ConciergeCardTypes type) {
        // index throws when the deck has no card of that type, so page never returns a view for a
        // missing card.
        int index = index(type);
        // Passing false skips the smooth scroll, so the page is current at once instead of after
        // an animation.
        cards.mPager.setCurrentItem(index, false);
        AppRunner.frames(cards, 500);
        // viewCollection is looked up by the same position as the card list, which assumes pager
        // page i shows card i.
        Fragment fragment = cards.mPagerAdapter.viewCollection.get(index);
        return fragment.getView();
    }

    /**
     * Returns the first match and re-reads the list on each step, so after a refresh it uses the
     * new list; for example, with cards [CheckList, FlightDetail, GateOnTime], GateOnTime gives 2.
     */
    static int index(ConciergeCardTypes type) {
        for (int i = 0; i < AppApplication.getCards().size(); i++) {
            if (AppApplication.getCards().get(i).type == type) return i;
        }
        throw new AssertionError("no " + type + " card in " + AppApplication.getCards());
    }

    /**
     * Waits up to 2000 for an activity start, then takes it off the queue, so the next call sees
     * the start after it.
     */
    static Intent started(ConciergeActivity cards) {
        AppRunner.idleUntil(() -> shadowOf(cards).peekNextStartedActivity() != null, 2000);
        return shadowOf(cards).getNextStartedActivity();
    }

    static Fragment top(ConciergeActivity cards) {
        AppRunner.frames(cards, 500);
        // This is the fragment currently shown in the container, read after frames have run so
        // that pending transactions have settled.
        return cards.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void back(ConciergeActivity cards) {
        // Pops the back stack synchronously, so the card views behind it are usable right after
        // this call.
        cards.getSupportFragmentManager().popBackStackImmediate();
        AppRunner.frames(cards, 300);
    }

    @Test
    public void opensTheDeckAndRefreshesIt() throws Exception {
        ConciergeActivity cards = openCards("sam.approver@example.com");
        int count = AppApplication.getCards().size();
        // The deck has one pin per card and one pager page per card.
        assertEquals(count, cards.pinViews.size());
        assertEquals(count, cards.mPagerAdapter.getCount());
        assertTrue(AppRunner.texts(page(cards, ConciergeCardTypes.CheckList)).contains("TRIP CHECKLIST"));
        AppRunner.screenshot(cards, "cards-deck");

        // The view is taken before the sync, so the tap below lands while the refresh is still
        // running.
        View gate = page(cards, ConciergeCardTypes.GateOnTime);
        ConciergeCardsResponse before = AppApplication.getConciergeCardsResponse();
        shadowOf(cards).clickMenuItem(R.id.action_sync);
        // The sync item shows an action view only while the refresh runs; the wait below expects
        // it to be null again.
        assertNotNull(cards.syncItem.getActionView());
        // A tap on a card while the refresh runs is refused with a wait notice.
        gate.findViewById(R.id.ontime_status_icon).performClick();
        assertEquals(cards.getString(R.string.alert_update_in_progress),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Compares by reference: the refresh has to store a new response object, even if its
        // content is equal to the old one.
        assertTrue(AppRunner.idleUntil(() -> AppApplication.getConciergeCardsResponse() != before && cards.syncItem.getActionView() == null, 10000));
        assertEquals(count, cards.mPagerAdapter.getCount());
    }

    @Test
    public void checklistFlightDetailAndGateOnTimeCards() throws Exception {
        ConciergeActivity cards = openCards("sam.approver@example.com");

        // The checklist's seat row opens seat selection; back pops it so the deck is shown again.
        page(cards, ConciergeCardTypes.CheckList).findViewById(R.id.reserve_seat_layout).performClick();
        assertTrue(top(cards) instanceof SeatSelectFragment);
        back(cards);

        View flight = page(cards, ConciergeCardTypes.FlightDetail);
        assertTrue(AppRunner.texts(flight).toString(), AppRunner.texts(flight).contains("AIR NEW ZEALAND CHECK-IN, TERMINAL D"));
        TextView status = flight.findViewById(R.id.flight_status);
        assertEquals("DELAYED", status.getText().toString());
        // Compares the resolved colour int, not the resource id.
        assertEquals(cards.getColor(R.color.flight_status_delayed), status.getCurrentTextColor());
        AppRunner.screenshot(cards, "cards-delayed");

        // Gate on time: by taxi (the profile's way) from Auckland, then the traveller drives.
        View gate = page(cards, ConciergeCardTypes.GateOnTime);
        // The card model sits at the same index as its page.
        GateOnTimeCard card = (GateOnTimeCard) AppApplication.getCards().get(index(ConciergeCardTypes.GateOnTime));
        assertEquals(PreferredTransport.Taxi, card.travelTimesToGate.get(0).groundTransportType);
        assertEquals(RatingColour.Green, card.travelTimesToGate.get(0).rating);
        ListView ways = gate.findViewById(R.id.listPreference);
        // Row 1 is the second way in the list (drive, as the asserts below show); the arguments
        // are the row view, its position and its id.
        ways.performItemClick(ways.getChildAt(1), 1, 1);
        gate.findViewById(R.id.btn_confirm).performClick();
        // The index is looked up again on each poll because the refresh replaces the card list.
        assertTrue(AppRunner.idleUntil(() -> ((GateOnTimeCard) AppApplication.getCards().get(index(ConciergeCardTypes.GateOnTime)))
                .travelTimesToGate.get(0).groundTransportType == PreferredTransport.SelfDrive, 10000));
        // The chosen way is also saved as the TRAVEL_MODE preference, under the enum's name.
        assertEquals("SelfDrive", PrefUtils.getStringPreferences("TRAVEL_MODE", null));
        // The view is fetched again after the refresh instead of reusing the view from before it.
        View driving = page(cards, ConciergeCardTypes.GateOnTime);
        AppRunner.frames(cards, 1500);
        AppRunner.screenshot(cards, "cards-gate");
        assertTrue(AppRunner.texts(driving).toString(), AppRunner.texts(driving).toString().contains("Driving: "));
        // From the way to the airport: call the agent, or change the flight.
        driving.findViewById(R.id.btn_call).performClick();
        Intent call = started(cards);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial number is checked only for its +64800 prefix.
        assertTrue(call.getDataString(), call.getDataString().startsWith("tel:+64800"));
        driving.findViewById(R.id.btn_change_flight).performClick();
        assertTrue(top(cards) instanceof AirChangeResultFragment);
    }

    /**
     * A card that comes due while the deck is open joins it when the cards refresh for a new way to
     * the airport.
     */
    @Test
    public void aCardThatComesDueJoinsTheOpenDeckOnRefresh() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, "sam.approver@example.com", "Travel2024!");
        // The hire car is picked up in three days: the deck has no car card yet.
        ZoneId auckland = ZoneId.of("Pacific/Auckland");
        JsonObject car = new JsonObject();
        car.addProperty("id", 2103);
        // Dates use the Auckland zone, so "three days" counts the app's local days rather than the
        // JVM's zone; for example, if it is the 10th in Auckland, pick-up is the 13th and drop-off
        // the 15th.
        car.addProperty("pickup", LocalDate.now(auckland).plusDays(3).toString());
        car.addProperty("dropOff", LocalDate.now(auckland).plusDays(5).toString());
        AppRunner.call("POST", "travel/car/change/search", car);
        // The deck is opened after the first change, so it holds no car card yet.
        ConciergeActivity cards = openCards(travel);
        assertTrue(AppApplication.getCards().stream().noneMatch(card -> card.type == ConciergeCardTypes.CarPickUp));

        // The traveller brings the pick-up forward to this afternoon, then chooses to drive to the airport.
        car.addProperty("pickup", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now(auckland).plusHours(5).withNano(0)));
        AppRunner.call("POST", "travel/car/change/search", car);
        // Choosing a new way to the airport triggers the refresh that brings in the car card.
        View gate = page(cards, ConciergeCardTypes.GateOnTime);
        ListView ways = gate.findViewById(R.id.listPreference);
        ways.performItemClick(ways.getChildAt(1), 1, 1);
        gate.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppRunner.idleUntil(() -> ((GateOnTimeCard) AppApplication.getCards().get(index(ConciergeCardTypes.GateOnTime)))
                .travelTimesToGate.get(0).groundTransportType == PreferredTransport.SelfDrive, 10000));
        // The refreshed deck shows the car card too.
        assertNotNull(page(cards, ConciergeCardTypes.CarPickUp));
        // The adapter's count follows the refreshed list, so the new card gets its own page.
        assertEquals(AppApplication.getCards().size(), cards.mPagerAdapter.getCount());
    }

    @Test
    public void hotelCarAndTransferCards() throws Exception {
        ConciergeActivity cards = openCards("sam.approver@example.com");

        View transfer = page(cards, ConciergeCardTypes.ToAirportTransfer);
        transfer.findViewById(R.id.btn_call).performClick();
        assertEquals(Intent.ACTION_DIAL, started(cards).getAction());

        View hotel = page(cards, ConciergeCardTypes.HotelCheckIn);
        hotel.findViewById(R.id.btn_call).performClick();
        assertEquals(Intent.ACTION_DIAL, started(cards).getAction());
        hotel.findViewById(R.id.btn_show_map).performClick();
        assertTrue(top(cards) instanceof MapFragment);
        back(cards);

        View transit = page(cards, ConciergeCardTypes.HotelTransit);
        transit.findViewById(R.id.btn_hotel).performClick();
        assertTrue(top(cards) instanceof MapFragment);
        back(cards);
        // The other option hands navigation to an outside app through a VIEW intent.
        transit.findViewById(R.id.btn_other).performClick();
        Intent navigation = started(cards);
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());

        View car = page(cards, ConciergeCardTypes.CarPickUp);
        car.findViewById(R.id.btn_call).performClick();
        assertEquals(Intent.ACTION_DIAL, started(cards).getAction());
        car.findViewById(R.id.btn_show_map).performClick();
        assertTrue(top(cards) instanceof MapFragment);
    }

    @Test
    public void airportTransitMapAfterLandingAndTheCancelledFlightHome() throws Exception {
        // This account's trip has landed and has a cancelled flight home.
        ConciergeActivity cards = openCards("jo.arriving@example.com");
        int index = index(ConciergeCardTypes.AirportTransit);
        cards.mPager.setCurrentItem(index, false);
        AppRunner.frames(cards, 800);
        // The airport-transit page is a MapFragment itself; the extra frames give the map time to
        // attach.
        assertTrue(cards.mPagerAdapter.viewCollection.get(index) instanceof MapFragment);
        AppRunner.screenshot(cards, "cards-airport");

        // The flight home is cancelled: its card offers to call the agent or change the flight.
        View flight = page(cards, ConciergeCardTypes.FlightDetail);
        AppRunner.screenshot(cards, "cards-cancelled");
        flight.findViewById(R.id.btn_call).performClick();
        Intent call = started(cards);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertTrue(call.getDataString(), call.getDataString().startsWith("tel:+64800"));
        flight.findViewById(R.id.btn_change_flight).performClick();
        Fragment change = top(cards);
        assertTrue(change instanceof AirChangeResultFragment);
        // The change screen shows the route upper-cased; the wait needs both its view and this
        // text.
        String route = cards.getString(R.string.flight_from_to, "Wellington Airport", "Auckland Airport").toUpperCase();
        assertTrue(AppRunner.idleUntil(() -> change.getView() != null && AppRunner.texts(change.getView()).contains(route), 10000));
    }

    /** Without a location fix the gate card can't say when to leave: it shows the hint and opens the location settings. */
    @Test
    public void gateOnTimeCardWithoutLocation() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // All three providers are disabled, so no new fix can arrive.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        AppApplication.locationGPS = null; // static: no fix left from an earlier test
        ConciergeActivity cards = openCards("sam.approver@example.com");

        // Position 1 of the foldable list is the gate card's second page, where the status shows.
        FoldableListLayout gate = page(cards, ConciergeCardTypes.GateOnTime).findViewById(R.id.foldable_list);
        gate.scrollToPosition(1);
        AppRunner.frames(cards, 1500);
        assertTrue(AppRunner.texts(gate).toString(), AppRunner.texts(gate).contains("LOCATION UNKNOWN"));
        ((ViewGroup) gate.getChildAt(1)).findViewById(R.id.headerRightIcon).performClick();
        AppRunner.frames(cards, 1500);
        AppRunner.screenshot(cards, "cards-gate-no-location");
        assertTrue(AppRunner.texts(gate).toString(), AppRunner.texts(gate).contains("Turn on location to see when to leave for the gate."));
        gate.findViewById(R.id.btn_gps_settings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(cards).getAction());
    }

    /** After a log-out the next user's deck holds their own cards, not those the app kept for the last user. */
    @Test
    public void theNextUserSeesTheirOwnCards() throws Exception {
        // The sign-in screen is kept so the same session can log out later.
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, "sam.approver@example.com", "Travel2024!");
        ConciergeActivity cards = openCards(travel);
        // A seat reserved from the checklist: the app fetches the cards again and keeps them.
        page(cards, ConciergeCardTypes.CheckList).findViewById(R.id.reserve_seat_layout).performClick();
        AppRunner.frames(cards, 1500);
        // Reads the seat map straight from the API for the ids 2001 and 2101 and picks the first
        // Empty seat; get() throws if every seat is taken.
        SeatMapSeat free = ApiClient.getApiService().getAirSeatMap(2001, 2101).blockingFirst().rows.stream()
                .flatMap(row -> row.seats.stream()).filter(seat -> seat.type == SeatTypes.Empty).findFirst().get();
        // Seat views are tagged with their seat id, which is how the chosen seat is found on
        // screen.
        cards.getWindow().getDecorView().findViewWithTag(free.id).performClick();
        // Confirms the seat with the dialog's positive button, using TripJobsTest's helpers.
        TripJobsTest.clickButton(DialogInterface.BUTTON_POSITIVE);
        String done = cards.getString(R.string.seat_change_submitted);
        // The submitted notice appears only once the change is done, so this wait covers the cards
        // being fetched again.
        assertTrue(AppRunner.idleUntil(() -> TripJobsTest.dialogTexts(ShadowAlertDialog.getLatestAlertDialog()).contains(done), 10000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The deck is closed before the log-out, so the next user's deck starts new.
        cards.finish();

        AppRunner.logOut(travel);

        openCards("jo.arriving@example.com");
        // index throws if the new user has no AirportTransit card, so this line acts as an
        // assertion.
        index(ConciergeCardTypes.AirportTransit);
        // GateOnTime was in the first user's deck, so none here shows the stored cards were not
        // reused.
        assertTrue(AppApplication.getCards().stream().noneMatch(card -> card.type == ConciergeCardTypes.GateOnTime));
    }

    @Test
    public void preparationAlertsAndAdvertisingCards() throws Exception {
        ConciergeActivity cards = openCards("sam.approver@example.com");

        View preparation = page(cards, ConciergeCardTypes.TravelPreparation);
        // The header icon unfolds the card's details, including the weather.
        preparation.findViewById(R.id.headerRightIcon).performClick();
        AppRunner.frames(cards, 1500);
        TravelPreparationCard card = (TravelPreparationCard) AppApplication.getCards().get(index(ConciergeCardTypes.TravelPreparation));
        assertEquals(4, card.weatherReport.days.size());
        // Layout 3 is the third day, which is index 2 in the report's day list.
        preparation.findViewById(R.id.weather_layout_3).performClick();
        assertEquals(card.weatherReport.days.get(2).description.toUpperCase(),
                ((TextView) preparation.findViewById(R.id.weather_forecast_top)).getText().toString());
        AppRunner.screenshot(cards, "cards-weather");
        preparation.findViewById(R.id.city_safe_layout).performClick();
        // The city-safety row opens a dialog; its text is read from the dialog window's decor
        // view.
        assertTrue(AppRunner.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("a safe city"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        // Alerts: choose "10"; the app saves it and reads the profile back from the server.
        View alerts = page(cards, ConciergeCardTypes.Configuration);
        ListView ratings = alerts.findViewById(R.id.listPreference);
        // Row 2 is the "10" rating; the wait passes only once the profile read back from the
        // server holds it.
        ratings.performItemClick(ratings.getChildAt(2), 2, 2);
        assertTrue(AppRunner.idleUntil(() -> "10".equals(AppApplication.getProfile().travellerExperience.experienceRating), 10000));

        View ad = page(cards, ConciergeCardTypes.Advertising);
        ad.findViewById(R.id.imageView).performClick();
        Intent web = started(cards);
        // The ad image opens WebviewActivity in the app, not a browser, and passes the card's url
        // as an extra.
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(((AdvertisingCard) AppApplication.getCards().get(index(ConciergeCardTypes.Advertising))).url, web.getStringExtra("url"));
    }
}
