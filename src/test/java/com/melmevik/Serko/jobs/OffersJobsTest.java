package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.NotificationTypes;
import com.melmevik.Serko.fragments.booking.AirChangeResultFragment;
import com.melmevik.Serko.fragments.booking.AirSegmentFragment;
import com.melmevik.Serko.fragments.booking.BookingFragment;
import com.melmevik.Serko.util.CacheUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Offers and ads, the legal pages from the drawer, and fare rules as a web page. */
public class OffersJobsTest extends AppTest {
    @Before
    public void prepare() throws Exception {
        // The legal pages' offline copies are process-wide; each test starts without them.
        CacheUtils.privacy = null;
        CacheUtils.terms = null;
    }

    /** [89] Offers from the drawer: a stack of ad cards; closing the front one brings up the next. */
    @Test
    public void browsesTheOffersCarousel() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, "alex.traveller@example.com", "Travel2024!");
        AppRunner.tapTop(travel, "Offers");
        ViewGroup cards = travel.findViewById(R.id.offers_layout_list);
        assertEquals("Offers", AppRunner.texts(travel.findViewById(R.id.toolbar)).get(0));
        // The front card grows, then the next card loads beneath it and the front one gets its close button.
        animate(travel, 1500);
        // Newer cards sit first among the children: the one beneath, then the front one.
        List<PublisherAdView> shown = ads(cards);
        assertEquals(2, shown.size());
        assertEquals(travel.getString(R.string.ad_offers_unit_id), shown.get(0).getAdUnitId());
        View close = visibleClose(cards);
        assertNotNull(close);
        AppRunner.screenshot(travel, "offers");

        close.performClick();
        animate(travel, 1500);
        // The front card is gone, the one beneath came forward and a new one loaded behind it.
        List<PublisherAdView> next = ads(cards);
        assertEquals(2, next.size());
        assertTrue(next.contains(shown.get(0)));
        assertFalse(next.contains(shown.get(1)));
        assertNotNull(visibleClose(cards));
    }

    /** [89] An offer push: its tap (MainActivity with the launch action the notification carries) opens Offers. */
    @Test
    public void anOfferPushOpensTheOffers() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, "alex.traveller@example.com", "Travel2024!");
        Bundle extras = new Bundle();
        extras.putSerializable("launch_action", Action.ACTION_OPEN_OFFERS);
        extras.putString("type", NotificationTypes.AdvertisementOffer.getStringValue());
        Intent tap = new Intent(travel, MainActivity.class).putExtra("notification_extras", extras);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        TravelActivity offers = AppRunner.next(main, TravelActivity.class);
        AppRunner.frames(offers, 500);
        assertEquals("Offers", AppRunner.texts(offers.findViewById(R.id.toolbar)).get(0));
        assertEquals(1, ads(offers.findViewById(R.id.offers_layout_list)).size());
    }

    /** [90] The trips list's banner, the interstitial on the first trip opened, then the trip with its own banner. */
    @Test
    public void showsBannerAndInterstitialAdsOnTheTripsScreens() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, "alex.traveller@example.com", "Travel2024!");
        AppRunner.idleUntil(() -> !ads(travel.findViewById(R.id.bannerAdView)).isEmpty(), 10000);
        assertEquals(travel.getString(R.string.ad_banner_unit_id), ads(travel.findViewById(R.id.bannerAdView)).get(0).getAdUnitId());

        // The first trip tapped shows the interstitial instead of the trip.
        trip(travel, "WELLINGTON CLIENT VISIT").performClick();
        AppRunner.idleUntil(() -> false, 300);
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        assertTrue(travel.interstitialAdIsShown);
        assertNull(current(travel, BookingFragment.class));
        AppRunner.screenshot(travel, "interstitial");
        ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(interstitial.isShowing());

        // The next tap opens the trip, which has its own banner.
        trip(travel, "WELLINGTON CLIENT VISIT").performClick();
        AppRunner.idleUntil(() -> current(travel, BookingFragment.class) != null, 3000);
        AppRunner.frames(travel, 500);
        assertTrue(ShadowDialog.getLatestDialog() == interstitial);
        View booking = current(travel, BookingFragment.class).getView();
        assertTrue(AppRunner.texts(booking).contains("GDS1001"));
        assertEquals(travel.getString(R.string.ad_banner_unit_id_2), ads(booking.findViewById(R.id.bannerAdView)).get(0).getAdUnitId());
    }

    /**
     * [96] Privacy policy and terms from the drawer as web pages with the server's text; offline
     * the privacy policy comes from the copy kept, and the terms, never fetched, give an error.
     */
    @Test
    public void readsThePrivacyPolicyAndTermsWithTheCachedCopyOffline() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, "alex.traveller@example.com", "Travel2024!");
        tapBottom(travel, "Privacy Policy");
        WebviewActivity privacy = AppRunner.next(travel, WebviewActivity.class);
        String body = page(privacy);
        assertTrue(body, body.contains("Privacy") && body.contains("We keep your profile and trip details to manage your travel."));
        assertEquals("Privacy Policy", AppRunner.texts(privacy.findViewById(R.id.toolbar)).get(0));
        privacy.finish();

        server.stop();
        server = null;
        tapBottom(travel, "Privacy Policy");
        WebviewActivity cached = AppRunner.next(travel, WebviewActivity.class);
        assertEquals(body, page(cached));
        cached.finish();

        tapBottom(travel, "Terms of Use");
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertTrue(AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Error"));
        assertNull(AppRunner.startedActivity(travel, WebviewActivity.class));
    }

    /**
     * [97] A premium user (set from the test) changes a flight's date and picks a fare; confirming
     * before reading its rules is refused, Inclusions shows the fare rules as a web page, and
     * then the confirmation asks to accept them.
     */
    @Test
    public void readsTheFareRulesOfAFlightChangeAsAWebPage() throws Exception {
        IInAppBillingService.Store.purchasedSkus.add("premium_subscription_4");
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, "alex.traveller@example.com", "Travel2024!");
        trip(travel, "SYDNEY CONFERENCE").performClick();
        AppRunner.idleUntil(() -> false, 200);
        ShadowDialog.getLatestDialog().dismiss();
        trip(travel, "SYDNEY CONFERENCE").performClick();
        AppRunner.idleUntil(() -> current(travel, BookingFragment.class) != null, 3000);
        AppRunner.frames(travel, 300);
        ListView segments = current(travel, BookingFragment.class).getView().findViewById(R.id.listBookings);
        for (int i = 0; i < segments.getChildCount(); i++) {
            if (AppRunner.texts(segments.getChildAt(i)).contains("AIR NEW ZEALAND NZ101")) {
                segments.performItemClick(segments.getChildAt(i), segments.getFirstVisiblePosition() + i, 0);
            }
        }
        AppRunner.idleUntil(() -> current(travel, AirSegmentFragment.class) != null, 3000);
        AppRunner.frames(travel, 300);

        // Change: the day after for NZ101.
        current(travel, AirSegmentFragment.class).getView().findViewById(R.id.btnChange).performClick();
        AppRunner.idleUntil(() -> false, 200);
        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        change.findViewById(R.id.dialogDate).performClick();
        AppRunner.idleUntil(() -> false, 200);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = picker.findViewById(R.id.datePicker);
        date.updateDate(date.getYear(), date.getMonth(), date.getDayOfMonth() + 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> current(travel, AirChangeResultFragment.class) != null, 3000);
        View results = current(travel, AirChangeResultFragment.class).getView();
        AppRunner.idleUntil(() -> results.findViewById(R.id.btnInclusions) != null, 8000);
        AppRunner.frames(travel, 300);

        // The first flight offered, at its lowest fare (Seat, which carries a change fee).
        View flight = (View) results.findViewById(R.id.btnInclusions).getParent();
        while (!flight.hasOnClickListeners()) flight = (View) flight.getParent();
        flight.performClick();
        AppRunner.idleUntil(() -> false, 200);
        AlertDialog fares = (AlertDialog) ShadowDialog.getLatestDialog();
        fares.getListView().performItemClick(fares.getListView().getChildAt(0), 0, 0);
        View confirm = results.findViewById(R.id.btnConfirm);
        AppRunner.idleUntil(confirm::isShown, 5000);

        Dialog before = ShadowDialog.getLatestDialog();
        confirm.performClick();
        assertEquals("Please read and accept the rules first.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == before);

        while (shadowOf(travel).getNextStartedActivity() != null) ;
        flight.findViewById(R.id.btnInclusions).performClick();
        WebviewActivity rules = AppRunner.next(travel, WebviewActivity.class);
        assertEquals("Inclusions", AppRunner.texts(rules.findViewById(R.id.toolbar)).get(0));
        String page = page(rules);
        assertTrue(page, page.contains("<h2>Fare rule ") && page.contains("Seat (VSAVER)")
                && page.contains("Changes are allowed up to 2 hours before departure for a fee of $60 plus any fare difference."));
        rules.finish();

        confirm.performClick();
        AppRunner.idleUntil(() -> false, 200);
        String question = AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(question, question.contains(travel.getString(R.string.fare_do_you_accept_rules)));
    }

    /** The HTML the web page screen loaded. */
    static String page(WebviewActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    /** Opens the drawer, shows its lower list when hidden, and taps the item with that label. */
    static void tapBottom(TravelActivity travel, String label) {
        ListView bottom = travel.findViewById(R.id.bottom_menu_items);
        if (bottom.getVisibility() != View.VISIBLE) travel.findViewById(R.id.menu_show_layout).performClick();
        AppRunner.tap(travel, bottom, label);
    }

    /** The trip row's tappable view for the trip of that name. */
    static View trip(TravelActivity travel, String name) {
        AppRunner.idleUntil(() -> AppRunner.texts(travel.getWindow().getDecorView()).contains(name), 10000);
        ListView trips = travel.findViewById(R.id.listTrips);
        for (int i = 0; i < trips.getChildCount(); i++) {
            View row = trips.getChildAt(i);
            if (AppRunner.texts(row).contains(name) && row.findViewById(R.id.trip) != null) return row.findViewById(R.id.trip);
        }
        throw new AssertionError(name + " not in " + AppRunner.texts(trips));
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T current(TravelActivity travel, Class<T> type) {
        Fragment fragment = travel.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return type.isInstance(fragment) ? (T) fragment : null;
    }

    /**
     * Like AppRunner.frames, and moves the window's drawing time with the clock as a device's
     * display does, so view animations (the cards' scale) run to their end.
     */
    static void animate(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
        }
    }

    static View visibleClose(ViewGroup cards) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            View close = cards.getChildAt(i).findViewById(R.id.offer_close_button);
            if (close != null && close.getVisibility() == View.VISIBLE) return close;
        }
        return null;
    }

    static List<PublisherAdView> ads(View view) {
        List<PublisherAdView> ads = new ArrayList<>();
        if (view instanceof PublisherAdView) ads.add((PublisherAdView) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) ads.addAll(ads(((ViewGroup) view).getChildAt(i)));
        }
        return ads;
    }
}
