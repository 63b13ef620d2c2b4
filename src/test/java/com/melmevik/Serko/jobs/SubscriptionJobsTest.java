package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.activities.PreferenceActivity;
import com.melmevik.Serko.activities.SubscriptionActivity;
import com.melmevik.Serko.activities.TravelActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The paywall: the premium upgrade screens and the store, and the purchase check at start. */
public class SubscriptionJobsTest extends AppTest {
    private static final String SKU = "premium_subscription_4";

    /** [91] An unpaid user meets the upsell, opens the premium screens, buys, and the store's answer keeps the paywall. */
    @Test
    public void unpaidUserUpgradesButTheStoreLeavesThePaywallInForce() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, "alex.traveller@example.com", "Travel2024!");
        assertFalse(AppApplication.isPremiumSubscriber);
        assertEquals("Premium Upgrade", topItems(travel).get(topItems(travel).size() - 1));

        // The travel-day cards are premium: the drawer item asks to upgrade instead of opening them.
        AppRunner.tapTop(travel, "Travel Day");
        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(upsell);
        assertTrue(AppRunner.texts(upsell.getWindow().getDecorView()).contains("Premium Feature"));
        assertNull(AppRunner.startedActivity(travel, ConciergeActivity.class));
        upsell.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SubscriptionActivity subscription = AppRunner.next(travel, SubscriptionActivity.class);
        AppRunner.idleUntil(() -> AppRunner.texts(subscription.getWindow().getDecorView()).contains("$4.99"), 5000);
        AppRunner.frames(subscription, 500);
        List<String> texts = AppRunner.texts(subscription.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Upgrade to premium") && texts.contains("$4.99") && texts.contains("Subscribe"));
        AppRunner.screenshot(subscription, "subscription-unpaid");

        // Buying: the store answers that the purchase did not go through.
        subscription.findViewById(R.id.btn_subscription).performClick();
        AppRunner.idleUntil(() -> false, 500);
        assertFalse(AppApplication.isPremiumSubscriber);
        assertEquals("Subscribe", ((TextView) subscription.findViewById(R.id.btn_subscription)).getText().toString());
        assertNull(AppRunner.startedActivity(subscription, PreferenceActivity.class));
        assertFalse(subscription.isFinishing());

        subscription.onBackPressed();
        assertTrue(subscription.isFinishing());
        AppRunner.tapTop(travel, "Travel Day");
        assertTrue(AppRunner.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Premium Feature"));
        assertNull(AppRunner.startedActivity(travel, ConciergeActivity.class));
    }

    /**
     * [92] The purchase check at start: a subscription the store holds (set by the test) makes
     * the user premium, so sign-in skips the paywall, the drawer drops the upgrade item and the
     * travel-day cards open.
     */
    @Test
    public void paidUserIsFoundAtStartAndGetsThePremiumFeature() throws Exception {
        IInAppBillingService.Store.purchasedSkus.add(SKU);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> AppApplication.isPremiumSubscriber, 2000);
        assertTrue(AppApplication.isPremiumSubscriber);
        main.findViewById(R.id.btn_login_online).performClick();
        AppRunner.idleUntil(() -> main.findViewById(R.id.btnLogin) != null, 2000);
        ((EditText) main.findViewById(R.id.editEmail)).setText("alex.traveller@example.com");
        ((EditText) main.findViewById(R.id.editPassword)).setText("Travel2024!");
        main.findViewById(R.id.btnLogin).performClick();
        // No paywall screen on the way: straight to the first-run setup.
        Activity preferences = AppRunner.next(main, PreferenceActivity.class);
        shadowOf(preferences).clickMenuItem(R.id.action_skip);
        TravelActivity travel = AppRunner.next(preferences, TravelActivity.class);

        assertFalse(topItems(travel).toString(), topItems(travel).contains("Premium Upgrade"));
        AppRunner.tapTop(travel, "Travel Day");
        assertNotNull(AppRunner.startedActivity(travel, ConciergeActivity.class));
    }

    /** The texts of the drawer's top items. */
    static List<String> topItems(TravelActivity travel) {
        return AppRunner.texts(travel.findViewById(R.id.top_menu_items));
    }
}
