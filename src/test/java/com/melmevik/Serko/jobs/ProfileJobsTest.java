/*
 * Robolectric tests that sign in, open the profile screen through the drawer, drive its buttons
 * and dialogs, and then check both the text on screen and the profile the server returns for GET
 * travel/profile. Every test first calls openProfile, which stores the activity in the travel
 * field that screen, row, chooseDelete and pullDown read. Edits made in the app are confirmed
 * against the server's JSON, and an edit made straight on the server is shown only after a
 * pull-down refresh. The premium test adds its SKU to IInAppBillingService.Store.purchasedSkus
 * before signing in. Calls to AppRunner.idleUntil with a condition that never holds serve only as
 * timed waits.
 */
package com.melmevik.Serko.jobs;

import static com.melmevik.Serko.AppRunner.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.adapters.ProfileOptionsAdapter;
import com.melmevik.Serko.fragments.beacon.BeaconsManageFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen (drawer, Profile) and what the user changes there. */
public class ProfileJobsTest extends AppTest {
    private static final String ALEX = "alex.traveller@example.com";
    private static final String PREMIUM = "premium_subscription_4";

    /**
     * Set by openProfile; the helpers that read it must run only after that call.
     */
    private TravelActivity travel;

    /** [77] The profile shows the user's data; a pull down loads it again from the server. */
    @Test
    public void showsTheProfileAndRefreshesIt() throws Exception {
        openProfile(ALEX);
        // Each expected value belongs to the seeded profile: name, passport number, home airport,
        // frequent flyer number, hotel number and meal.
        List<String> texts = screen();
        for (String shown : new String[] {"Alex Traveller", "LA123456", "Auckland Airport", "AP123456", "HH998877", "Gluten free"}) {
            assertTrue(texts.toString(), texts.contains(shown));
        }
        // Not premium: no subscription row, and transport and style stay behind the paywall.
        assertFalse(travel.findViewById(R.id.subscription_section).isShown());
        assertFalse(travel.findViewById(R.id.layout_preferred_transport).isShown());

        JsonObject change = new JsonObject();
        change.addProperty("title", "Ms");
        change.addProperty("firstname", "Alexandra");
        change.addProperty("surname", "Traveller");
        // The name changes on the server behind the app's back, so the screen must still show the
        // old one until it reloads.
        call("PUT", "travel/profile", change);
        assertFalse(screen().contains("Alexandra Traveller"));

        // The reload comes only from the gesture; idleUntil then polls for up to 10 seconds.
        pullDown(travel.findViewById(R.id.ptr_layout));
        assertTrue(AppRunner.idleUntil(() -> screen().contains("Alexandra Traveller"), 10000));
    }

    /** [78] Add a passport (after a try with empty fields), change its number, then delete it. */
    @Test
    public void addsChangesAndDeletesAPassport() throws Exception {
        openProfile(ALEX);

        travel.findViewById(R.id.btnAddPassport).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // With every field empty the form is refused with a toast, and the server still holds only
        // the seeded passport.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> false, 300);
        assertEquals(travel.getString(R.string.passport_must_fill_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(1, passports().size());

        ((EditText) form.findViewById(R.id.passportNumber)).setText("PA765432");
        chooseCountry(form, R.id.passportIssuing, "Australia");
        chooseCountry(form, R.id.passportNationality, "Australia");
        // DatePicker months are zero-based, so month 4 is May; the server stores 2021-05-03, which
        // the check on issued expects.
        chooseDate(form, R.id.passportIssued, 2021, 4, 3);
        chooseDate(form, R.id.passportExpires, 2031, 4, 2);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen().contains("PA765432"), 10000));
        // Read back from the server, not the screen, so the stored country code and dates can be
        // checked.
        JsonObject added = passport("PA765432");
        assertEquals("AU", added.getAsJsonObject("issuingCountry").get("code").getAsString());
        assertTrue(added.get("issued").getAsString(), added.get("issued").getAsString().startsWith("2021-05-03"));
        assertTrue(added.get("expires").getAsString().startsWith("2031-05-02"));

        row("PA765432").performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PA765432", ((EditText) edit.findViewById(R.id.passportNumber)).getText().toString());
        ((EditText) edit.findViewById(R.id.passportNumber)).setText("PA111222");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen().contains("PA111222"), 10000));
        // The id is unchanged, so the edit updated the passport in place rather than adding a
        // second one.
        assertEquals(added.get("id").getAsInt(), passport("PA111222").get("id").getAsInt());

        // A long press brings up the action bar, Delete opens a confirmation, and its positive
        // button sends the delete.
        row("PA111222").performLongClick();
        chooseDelete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // serverHolds lets the server read run inside the polling lambda; a count of one means
        // only the seeded passport is left.
        assertTrue(AppRunner.idleUntil(() -> serverHolds(() -> passports().size() == 1), 10000));
        assertTrue(AppRunner.idleUntil(() -> !screen().contains("PA111222"), 10000));
        assertTrue(screen().contains("LA123456"));
    }

    /** [79] Memberships: add a car rental one, change a frequent flyer number, delete the hotel one. */
    @Test
    public void addsChangesAndDeletesMemberships() throws Exception {
        openProfile(ALEX);

        travel.findViewById(R.id.btnAddRentalMembership).performClick();
        // The program list arrives asynchronously, so the test waits until the latest dialog has a
        // list view.
        assertTrue(AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 5000));
        AlertDialog programs = ShadowAlertDialog.getLatestAlertDialog();
        // The first program's name is kept so the membership the server stores can be matched
        // against it.
        String program = ((ProfileOptionsAdapter) programs.getListView().getAdapter()).getItem(0).getValue();
        shadowOf(programs.getListView()).performItemClick(0);
        AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) number.findViewById(R.id.dialogEditText)).setText("CR-4455");
        number.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen().contains("CR-4455"), 10000));
        JsonArray cars = profile().getAsJsonArray("carLoyaltyMemberships");
        // The seeded profile has no car rental membership, so exactly one must exist now.
        assertEquals(1, cars.size());
        assertEquals(program, cars.get(0).getAsJsonObject().getAsJsonObject("program").get("name").getAsString());

        row("AP123456").performClick();
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) change.findViewById(R.id.dialogEditText)).setText("AP999000");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> screen().contains("AP999000"), 10000));
        // The frequent flyer membership is changed in place, staying at index 0.
        assertEquals("AP999000", profile().getAsJsonArray("frequentFlyerMemberships").get(0).getAsJsonObject().get("number").getAsString());

        row("HH998877").performLongClick();
        chooseDelete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> serverHolds(() -> profile().getAsJsonArray("hotelLoyaltyMemberships").size() == 0), 10000));
        assertTrue(AppRunner.idleUntil(() -> !screen().contains("HH998877"), 10000));
        // Deleting the hotel membership leaves the single frequent flyer one untouched.
        assertEquals(1, profile().getAsJsonArray("frequentFlyerMemberships").size());
    }

    /** [80] The home airport: a country, then one of its airports. */
    @Test
    public void setsTheDepartureAirport() throws Exception {
        openProfile(ALEX);
        AppRunner.idleUntil(() -> false, 1000);

        travel.findViewById(R.id.btnDepartureAirport).performClick();
        // Picking a country replaces the list with that country's airports.
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Australia");
        // The latest dialog counts as the airport list once it has items and its first label is no
        // longer Australia.
        assertTrue(AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount() > 0
                && !"Australia".equals(label(ShadowAlertDialog.getLatestAlertDialog(), 0)), 5000));
        AlertDialog airports = ShadowAlertDialog.getLatestAlertDialog();
        String airport = label(airports, 0);
        pick(airports, airport);
        assertTrue(AppRunner.idleUntil(() -> screen().contains(airport), 10000));
        JsonObject saved = profile().getAsJsonObject("defaultDepartureAirport");
        // The saved airport carries both its name and its country, whose code must be AU.
        assertEquals(airport, saved.getAsJsonObject("name").get("name").getAsString());
        assertEquals("AU", saved.getAsJsonObject("country").get("code").getAsString());
    }

    /** [81] In-flight meals: one chosen, the saved one unchosen; the server gets the add and the delete. */
    @Test
    public void setsTheInFlightMeals() throws Exception {
        openProfile(ALEX);
        AppRunner.idleUntil(() -> false, 1000);

        travel.findViewById(R.id.btnAddMealPreference).performClick();
        AlertDialog meals = ShadowAlertDialog.getLatestAlertDialog();
        ProfileOptionsAdapter adapter = (ProfileOptionsAdapter) meals.getListView().getAdapter();
        // The first option not yet selected becomes the meal to add; if every option were
        // selected, chosen would stay null.
        String chosen = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.getItem(i).isSelected() && chosen == null) chosen = adapter.getItem(i).getValue();
        }
        // Tapping the saved meal unselects it before the new one is selected, so one confirmation
        // sends both the add and the delete.
        pick(meals, "Gluten free");
        pick(meals, chosen);
        meals.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String added = chosen;
        assertTrue(AppRunner.idleUntil(() -> screen().contains(added) && !screen().contains("Gluten free"), 10000));
        JsonArray saved = profile().getAsJsonArray("airlineFoodPreferences");
        // Only the new meal remains on the server.
        assertEquals(1, saved.size());
        assertEquals(chosen, saved.get(0).getAsJsonObject().get("name").getAsString());
    }

    /**
     * [82, 84] A premium user sets the preferred transport and the travel style, and opens the
     * store page of the subscription.
     */
    @Test
    public void premiumUserSetsTransportAndStyleAndOpensTheSubscription() throws Exception {
        IInAppBillingService.Store.purchasedSkus.add(PREMIUM);
        openProfile(ALEX);
        // Even for a premium user the alerts and disliked food sections stay hidden.
        assertFalse(travel.findViewById(R.id.layout_alerts).isShown());
        assertFalse(travel.findViewById(R.id.layout_dislike_food).isShown());

        travel.findViewById(R.id.btnPreferredTransport).performClick();
        // Labels come from string resources because pick matches the text each option shows.
        String selfDrive = travel.getString(R.string.preference_transport_selfdrive);
        pick(ShadowAlertDialog.getLatestAlertDialog(), selfDrive);
        assertTrue(AppRunner.idleUntil(() -> screen().contains(selfDrive), 10000));

        travel.findViewById(R.id.btnTravelStyle).performClick();
        String spare = travel.getString(R.string.preference_ontime_timetospare);
        pick(ShadowAlertDialog.getLatestAlertDialog(), spare);
        assertTrue(AppRunner.idleUntil(() -> screen().contains(spare), 10000));
        JsonObject experience = profile().getAsJsonObject("travellerExperience");
        assertEquals("SelfDrive", experience.get("preferredTransport").getAsString());
        assertEquals("TimeToSpare", experience.get("onTimePreference").getAsString());
        // experienceRating is checked as well, though this test does not set it.
        assertEquals("Two", experience.get("experienceRating").getAsString());

        View subscription = travel.findViewById(R.id.btn_subscription);
        assertTrue(subscription.isShown());
        subscription.performClick();
        // getNextStartedActivity returns the intent that the tap started.
        Intent store = shadowOf(travel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + travel.getPackageName(), store.getDataString());
    }

    /** [83] Bag tags: manage needs Bluetooth LE (a warning without it); buy opens the shop page. */
    @Test
    public void managesAndBuysBagTags() throws Exception {
        openProfile(ALEX);

        travel.findViewById(R.id.btnBuyBeacons).performClick();
        Intent shop = shadowOf(travel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(travel.getString(R.string.buy_beacons_uri), shop.getDataString());

        // With no Bluetooth LE feature reported, the manage button shows a warning instead of the
        // screen.
        travel.findViewById(R.id.btnManageBeacons).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppRunner.texts(warning.getWindow().getDecorView()).contains(travel.getString(R.string.alert_ble_not_available)));
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Reporting the feature on the shadow package manager lets the second tap open
        // BeaconsManageFragment in the activity's container.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        travel.findViewById(R.id.btnManageBeacons).performClick();
        assertTrue(AppRunner.idleUntil(() -> travel.getSupportFragmentManager().findFragmentById(travel.getContainerViewId()) instanceof BeaconsManageFragment, 5000));
        AppRunner.frames(travel, 500);
        assertTrue(screen().contains(travel.getString(R.string.manage_locator_beacons)));
    }

    //region Helpers

    /** Signs in and opens Profile from the drawer's lower list. */
    private void openProfile(String email) {
        travel = AppRunner.signIn(R.id.btn_login_online, email, "Travel2024!");
        // More than three texts on screen is taken as the signed-in screen having loaded.
        AppRunner.idleUntil(() -> screen().size() > 3, 10000);
        DrawerLayout drawer = travel.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        AppRunner.frames(travel, 500);
        // The lower list is hidden until this toggle is tapped.
        travel.findViewById(R.id.menu_show_layout).performClick();
        AppRunner.frames(travel, 300);
        ListView bottom = travel.findViewById(R.id.bottom_menu_items);
        // Item 0 of the lower list is Profile.
        shadowOf(bottom).performItemClick(0);
        AppRunner.frames(travel, 800);
        // passportParent exists once the profile fragment has built its view.
        assertTrue(AppRunner.idleUntil(() -> travel.findViewById(R.id.passportParent) != null, 5000));
        AppRunner.frames(travel, 300);
    }

    private List<String> screen() {
        // Every text in the window, dialogs excluded, since the decor view belongs to the
        // activity.
        return AppRunner.texts(travel.getWindow().getDecorView());
    }

    /** The profile row whose value shows this text. */
    private View row(String value) {
        List<View> found = new ArrayList<>();
        // findViewsWithText takes an ArrayList; the cast through List<?> lets the ArrayList
        // declared as a List be passed.
        travel.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, value, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(value, found.isEmpty());
        // The first match is the value's text view, and its parent is the tappable row.
        return (View) found.get(0).getParent();
    }

    private static String label(AlertDialog dialog, int position) {
        // Options are compared by the value each ProfileOptionsAdapter item holds, which is what
        // the dialog lists.
        return ((ProfileOptionsAdapter) dialog.getListView().getAdapter()).getItem(position).getValue();
    }

    /** Taps the option with this label in a list dialog. */
    private static void pick(AlertDialog dialog, String value) {
        ListView list = dialog.getListView();
        // A linear scan taps the first option with an equal label, then waits 200 ms for the
        // dialog's response.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(label(dialog, i))) {
                shadowOf(list).performItemClick(i);
                AppRunner.idleUntil(() -> false, 200);
                return;
            }
        }
        // An absent label fails the test at once. A null value throws a NullPointerException here
        // instead.
        throw new AssertionError("No option " + value);
    }

    private static void chooseCountry(AlertDialog form, int button, String country) {
        form.findViewById(button).performClick();
        pick(ShadowAlertDialog.getLatestAlertDialog(), country);
        // The button shows the chosen country, which proves the pick reached the form.
        assertEquals(country, ((TextView) form.findViewById(button)).getText().toString());
    }

    private static void chooseDate(AlertDialog form, int button, int year, int month, int day) {
        form.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is set on the dialog before its positive button is tapped, so the form receives
        // it through its listener.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> false, 100);
    }

    /** Taps Delete in the action bar that a long press on a row brings up. */
    private void chooseDelete() {
        // The action bar takes frames to appear after the long press.
        AppRunner.frames(travel, 300);
        List<View> found = new ArrayList<>();
        travel.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found,
                travel.getString(R.string.alert_delete), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no Delete action " + screen(), found.isEmpty());
        found.get(0).performClick();
        AppRunner.idleUntil(() -> false, 200);
    }

    /** A pull down on the refresh layout, as a finger does. */
    private void pullDown(View layout) {
        // Ten moves 16 ms apart each add a tenth of the height to y; for a height of 1000 the
        // finger goes from 10 to 1010 and lifts at t + 200.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * layout.getHeight() / 10f, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 10 + layout.getHeight(), 0));
    }

    /**
     * Lets server reads, which can throw IOException, run inside the lambdas passed to
     * serverHolds.
     */
    interface ServerCheck {
        boolean holds() throws IOException;
    }

    private static boolean serverHolds(ServerCheck check) {
        try {
            return check.holds();
        } catch (IOException e) {
            // An IOException becomes an AssertionError, so the test fails with the cause rather
            // than the poll continuing.
            throw new AssertionError(e);
        }
    }

    private JsonArray passports() throws IOException {
        return profile().getAsJsonArray("passports");
    }

    private JsonObject passport(String number) throws IOException {
        for (JsonElement passport : passports()) {
            if (number.equals(passport.getAsJsonObject().get("number").getAsString())) return passport.getAsJsonObject();
        }
        // A missing passport fails the test instead of returning null.
        throw new AssertionError("The server holds no passport " + number);
    }

    private JsonObject profile() throws IOException {
        // Each call fetches a fresh copy of the profile from the server, so repeated checks see
        // its current state.
        return call("GET", "travel/profile", null).getAsJsonObject();
    }

    //endregion
}
