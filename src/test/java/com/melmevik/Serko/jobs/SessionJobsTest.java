/*
 * Runs the app's sign-in and session flows under Robolectric against the local test server. Tests
 * launch MainActivity, open a login form, type credentials and then follow the activities the app
 * starts (paywall, setup pages, PIN screen) with toHome or AppRunner.next. Results are checked on
 * both sides: in PrefUtils for the stored token, scope and PIN, and on the server through raw
 * calls made by http, passwordGrant and registered. Several helpers read ShadowDialog's latest
 * dialog, so each step cancels or dismisses the dialog it raised before the next check.
 */
package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.activities.PreferenceActivity;
import com.melmevik.Serko.activities.SubscriptionActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.fragments.main.SerkoTravelPreLoginFragment;
import com.melmevik.Serko.server.ApiServer;
import com.melmevik.Serko.util.PrefUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in and out: the service choice, passwords, the first-run setup, the PIN lock and the session. */
public class SessionJobsTest extends AppTest {
    /**
     * Indexed by digit value: typePin uses KEYS[digit - '0'], so '7' reaches key_7. The order must
     * stay 0 to 9.
     */
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    @Before
    public void prepare() throws Exception {
        // The home screen asks for the location otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // Jobs 1, 2 (the server's error), 3 and 4: the choice of service, then both sign-ins in turn.
    @Test
    public void signsInToBothServicesInTurn() throws Exception {
        MainActivity main = launch();
        List<String> choices = AppRunner.texts(main.getWindow().getDecorView());
        // All three service choices must be on the first screen before a form is opened.
        assertTrue(choices.toString(), choices.containsAll(List.of("Log in to Online", "Log in to inCharge", "Log in to both")));

        openForm(main, R.id.btn_login_both);
        assertTrue(main.menuSkip.isVisible());
        // The password lacks the trailing '!', so the server refuses it. Its error text appears in
        // a dialog and no token is saved.
        logIn(main, "sam.approver@example.com", "Travel2024");
        assertTrue(AppRunner.idleUntil(() -> dialogTexts().contains("The user name or password is incorrect."), 10000));
        assertNull(PrefUtils.getToken());
        ShadowDialog.getLatestDialog().dismiss();

        // Both forms use the same button id. Keeping the Online form's button lets the wait below
        // tell the inCharge form apart by object identity.
        View onlineForm = main.findViewById(R.id.btnLogin);
        ((EditText) main.findViewById(R.id.editPassword)).setText("Travel2024!");
        main.findViewById(R.id.btnLogin).performClick();
        // The inCharge form follows, with the e-mail already filled in and Skip still offered.
        assertTrue(AppRunner.idleUntil(() -> main.findViewById(R.id.btnLogin) != null && main.findViewById(R.id.btnLogin) != onlineForm, 10000));
        assertEquals("sam.approver@example.com", ((EditText) main.findViewById(R.id.editEmail)).getText().toString());
        assertTrue(main.menuSkip.isVisible());
        ((EditText) main.findViewById(R.id.editPassword)).setText("Expense2024!");
        main.findViewById(R.id.btnLogin).performClick();

        // toHome walks the paywall and setup screens until the trips list starts.
        TravelActivity travel = toHome(main);
        assertEquals(LoginType.Both, PrefUtils.getServiceScope());
        ListView top = travel.findViewById(R.id.top_menu_items);
        assertTrue(AppRunner.texts(top).toString(), AppRunner.texts(top).contains("Expenses"));
        // The token the app holds is one the server issued for the expense service.
        assertEquals(200, http("GET", "expense/profile/notifications", PrefUtils.getToken().getAccessToken(), null).status);
    }

    // Jobs 4 (Skip for the second sign-in), 93 (push registration) and 11 (log out).
    @Test
    public void skipsTheSecondSignInThenLogsOut() throws Exception {
        MainActivity main = launch();
        openForm(main, R.id.btn_login_both);
        View onlineForm = main.findViewById(R.id.btnLogin);
        logIn(main, "alex.traveller@example.com", "Travel2024!");
        // A different btnLogin view means the inCharge form has replaced the Online one. Skipping
        // it leaves the scope at Online only, with no Expenses menu.
        assertTrue(AppRunner.idleUntil(() -> main.findViewById(R.id.btnLogin) != onlineForm, 10000));
        shadowOf(main).clickMenuItem(R.id.action_skip);
        TravelActivity travel = toHome(main);
        assertEquals(LoginType.Online, PrefUtils.getServiceScope());
        ListView top = travel.findViewById(R.id.top_menu_items);
        assertFalse(AppRunner.texts(top).contains("Expenses"));

        // The device's push token reached the server.
        String token = PrefUtils.getToken().getAccessToken();
        // Push registration happens in the background after the home screen opens, so the server
        // is polled for up to 10 s.
        assertTrue(AppRunner.idleUntil(() -> registered(token), 10000));
        String pushToken = PrefUtils.getStringPreferences("PROPERTY_REG_ID", "");
        assertFalse(pushToken.isEmpty());

        MainActivity signIn = AppRunner.logOut(travel);
        assertTrue(AppRunner.texts(signIn.getWindow().getDecorView()).contains("Log in to Online"));
        // The server forgot the token and the push registration; the device kept nothing.
        assertEquals(401, http("GET", "travel/profile", token, null).status);
        // Only a new token from a fresh password grant can check the registration, since the old
        // one now gets 401. A false result shows the server dropped the registration itself, not
        // just the token.
        assertFalse(registered(passwordGrant("alex.traveller@example.com", "Travel2024!", "serko-online")));
        assertNull(PrefUtils.getToken());
        assertNull(PrefUtils.getServiceScope());
        // The next user signs in to their own trips.
        TravelActivity next = AppRunner.signIn(R.id.btn_login_online, "sam.approver@example.com", "Travel2024!");
        // The next user sees their own trip and not the previous user's.
        assertTrue(AppRunner.idleUntil(() -> TripJobsTest.shows(next, "WELLINGTON WORKSHOP"), 10000));
        assertFalse(TripJobsTest.shows(next, "WELLINGTON CLIENT VISIT"));
    }

    // Job 6: "Can't log in?" on each form; an empty e-mail is refused, an unknown one gets the server's answer.
    @Test
    public void asksForAPasswordResetForEachService() throws Exception {
        MainActivity main = launch();
        openForm(main, R.id.btn_login_online);
        // An empty e-mail is refused with a toast once the reset dialog's button is pressed.
        Dialog dialog = openReset(main, "");
        press(dialog);
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());

        dialog = openReset(main, "alex.traveller@example.com");
        // The reset dialog names the service it resets, here the Online one.
        assertTrue(AppRunner.texts(dialog.getWindow().getDecorView()).toString(),
                AppRunner.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.alert_reset_password_online)));
        press(dialog);
        assertTrue(AppRunner.idleUntil(() -> dialogTexts().contains(main.getString(R.string.alert_password_reset_sent)), 10000));
        ShadowDialog.getLatestDialog().dismiss();

        // Back returns to the service choice. The wait ends when no login button is left.
        main.onBackPressed();
        AppRunner.idleUntil(() -> main.findViewById(R.id.btnLogin) == null, 2000);
        openForm(main, R.id.btn_login_incharge);
        // The travel-only user has no expense account: the server says so.
        dialog = openReset(main, "alex.traveller@example.com");
        assertTrue(AppRunner.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.alert_reset_password_incharge)));
        press(dialog);
        // The server's own error text is shown, naming the unknown address.
        assertTrue(AppRunner.idleUntil(() -> dialogTexts().contains("No account uses the e-mail address alex.traveller@example.com."), 10000));
    }

    // Job 5: the entry screen of the travel-only build opens the sign-up page.
    @Test
    public void opensTheSignUpPage() throws Exception {
        MainActivity main = launch();
        // Swapping in the travel-only entry fragment makes btn_login_both start WebviewActivity
        // with the sign-up URL and title as extras.
        main.replaceFragment(new SerkoTravelPreLoginFragment(), null, false, false);
        AppRunner.idleUntil(() -> false, 500);
        main.findViewById(R.id.btn_login_both).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(main.getString(R.string.url_sign_up), intent.getStringExtra("url"));
        assertEquals("Sign Up", intent.getStringExtra("title_text"));
    }

    // Job 7: the server asks for a new password; the two fields must match.
    @Test
    public void setsANewPasswordWhenTheServerAsks() throws Exception {
        MainActivity main = launch();
        openForm(main, R.id.btn_login_online);
        // The server asks this user for a new password, so the sign-in ends on the form with
        // editPasswordA and editPasswordB.
        logIn(main, "casey.newstarter@example.com", "Welcome2024!");
        assertTrue(AppRunner.idleUntil(() -> main.findViewById(R.id.editPasswordA) != null, 10000));

        ((EditText) main.findViewById(R.id.editPasswordA)).setText("Fresh-Start-1");
        ((EditText) main.findViewById(R.id.editPasswordB)).setText("Fresh-Start-2");
        main.findViewById(R.id.btnSave).performClick();
        // The mismatch dialog shows straight after Save, before anything is sent.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("The passwords did not match."));
        cancelDialog();

        // The user taps into the second field and types again.
        // (Robolectric tracks the activity's focus only when told.)
        shadowOf(main).setCurrentFocus(main.findViewById(R.id.editPasswordB));
        ((EditText) main.findViewById(R.id.editPasswordB)).setText("Fresh-Start-1");
        main.findViewById(R.id.btnSave).performClick();
        // Once both fields match, the save goes through and the app moves on to
        // SubscriptionActivity.
        AppRunner.next(main, SubscriptionActivity.class);
        // The server now takes only the new password.
        assertNotNull(passwordGrant("casey.newstarter@example.com", "Fresh-Start-1", "serko-online"));
        // Only the new password still gets a token from the server.
        assertNull(passwordGrant("casey.newstarter@example.com", "Welcome2024!", "serko-online"));
    }

    // Jobs 8 and 9: the setup pages, a PIN typed twice; then the PIN at start, and after the
    // lock timeout three wrong PINs log the user out.
    @Test
    public void setsUpAPinThenUnlocksAndLocksOut() throws Exception {
        // The subscription is held from the start of this test.
        IInAppBillingService.Store.purchasedSkus.add("premium_subscription_4");
        MainActivity main = launch();
        openForm(main, R.id.btn_login_online);
        logIn(main, "robin.secure@example.com", "Travel2024!");
        // This user's first sign-in goes to the setup pages in PreferenceActivity instead of the
        // trips list.
        PreferenceActivity setup = AppRunner.next(main, PreferenceActivity.class);
        // Welcome, then preferred transport: choose self-drive.
        setup.findViewById(R.id.btnNext).performClick();
        AppRunner.frames(setup, 800);
        // visible is used because the pager also keeps its neighbouring pages, with the same view
        // ids.
        ListView choices = visible(setup, R.id.listPreference);
        int selfDrive = -1;
        // Scans the list's child views for the self-drive label, and the last row that matches
        // gives the position to click.
        for (int i = 0; i < choices.getCount(); i++) {
            if (AppRunner.texts(choices.getChildAt(i)).contains(setup.getString(R.string.preference_transport_selfdrive))) selfDrive = i;
        }
        choices.performItemClick(choices.getChildAt(selfDrive), selfDrive, selfDrive);
        // Travel style, quick tips, then the PIN page.
        for (int page = 1; page <= 3; page++) {
            visible(setup, R.id.btnNext).performClick();
            AppRunner.frames(setup, 800);
        }
        assertTrue(setup.findViewById(R.id.pin_keyboard).isShown());
        // The first two entries differ, so the app shows the mismatch toast and asks again. Two
        // equal entries finish the setup and open the trips list.
        typePin(setup, "1234");
        typePin(setup, "4321");
        assertEquals(setup.getString(R.string.alert_pin_mismatch), ShadowToast.getTextOfLatestToast());
        typePin(setup, "1234");
        typePin(setup, "1234");
        TravelActivity travel = AppRunner.next(setup, TravelActivity.class);
        String stored = PrefUtils.getStringPreferences("PIN", "");
        assertFalse(stored.isEmpty());
        // The stored PIN is not the typed digits, so it is kept in some other form.
        assertNotEquals("1234", stored);
        String profile = http("GET", "travel/profile", PrefUtils.getToken().getAccessToken(), null).body;
        // The self-drive choice made during setup reached the server profile.
        assertTrue(profile, profile.contains("\"preferredTransport\":\"SelfDrive\""));

        // The app starts again: the PIN opens it.
        travel.finish();
        MainActivity start = launch();
        assertTrue(start.findViewById(R.id.pin_keyboard).isShown());
        typePin(start, "1234");
        AppRunner.next(start, TravelActivity.class);

        // Half an hour later the home screen locks; three wrong PINs log out.
        PrefUtils.putPreferences("TIME_OUT_LOCK", System.currentTimeMillis() - 31 * 60 * 1000L);
        TravelActivity later = Robolectric.buildActivity(TravelActivity.class).setup().get();
        MainActivity lock = AppRunner.next(later, MainActivity.class);
        assertTrue(lock.getIntent().getBooleanExtra("lock_screen", false));
        // The first two wrong PINs each show a retry dialog, which is cancelled before the next
        // try. The third leads to the sign-in screen with its message, and the token and PIN are
        // cleared.
        for (int attempt = 1; attempt <= 2; attempt++) {
            typePin(lock, "9999");
            assertTrue(dialogTexts().contains("Please try again."));
            cancelDialog();
        }
        typePin(lock, "9999");
        MainActivity signIn = AppRunner.next(lock, MainActivity.class);
        assertTrue(dialogTexts().contains("Too many wrong PIN attempts. Please log in again."));
        assertTrue(AppRunner.texts(signIn.getWindow().getDecorView()).contains("Log in to Online"));
        assertNull(PrefUtils.getToken());
        assertFalse(PrefUtils.hasPreferences("PIN"));
    }

    // Job 10: a stale access token is refreshed on the server's 401; when the session is gone
    // on the server, the refresh fails and the app logs out.
    @Test
    public void refreshesTheTokenAndLogsOutWhenTheSessionIsGone() throws Exception {
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_online, "alex.traveller@example.com", "Travel2024!");
        Token signedIn = PrefUtils.getToken();
        // Reflection overwrites only the access token, with a value the server never issued, and
        // it is saved. The next API call then gets 401 while the refresh token still works.
        Field access = Token.class.getDeclaredField("accessToken");
        access.setAccessible(true);
        access.set(signedIn, "stale-access-token");
        PrefUtils.saveToken(signedIn);

        // The privacy page's body is fetched from the server, so non-empty body text means the
        // call succeeded after a refresh. The new refresh token shows the server issued a fresh
        // pair.
        openBottomItem(travel, 1);
        Activity privacy = AppRunner.next(travel, WebviewActivity.class);
        assertTrue(privacy.getIntent().getStringExtra("body_text").length() > 0);
        Token refreshed = PrefUtils.getToken();
        assertNotEquals(signedIn.getRefreshToken(), refreshed.getRefreshToken());
        assertEquals(200, http("GET", "travel/profile", refreshed.getAccessToken(), null).status);

        // The server ends the session (both tokens); the next call logs the app out.
        assertEquals(200, http("DELETE", "token", refreshed.getAccessToken(), null).status);
        // After the server deletes the session, this call's refresh also fails. The app returns to
        // sign-in and drops the token.
        openBottomItem(travel, 2);
        MainActivity signIn = AppRunner.next(travel, MainActivity.class);
        assertTrue(AppRunner.texts(signIn.getWindow().getDecorView()).contains("Log in to Online"));
        assertNull(PrefUtils.getToken());
    }

    //region Helpers

    private static MainActivity launch() {
        // Builds MainActivity through the full lifecycle, then runs 500 ms of looper time so its
        // start-up work completes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> false, 500);
        return main;
    }

    private static void openForm(MainActivity main, int choice) {
        main.findViewById(choice).performClick();
        // A login form is showing once a btnLogin view exists.
        assertTrue(AppRunner.idleUntil(() -> main.findViewById(R.id.btnLogin) != null, 2000));
    }

    private static void logIn(Activity main, String email, String password) {
        ((EditText) main.findViewById(R.id.editEmail)).setText(email);
        ((EditText) main.findViewById(R.id.editPassword)).setText(password);
        main.findViewById(R.id.btnLogin).performClick();
    }

    private static void cancelDialog() {
        // Cancelling, then idling briefly, lets the next dialog the app shows become the latest
        // one.
        ShadowDialog.getLatestDialog().cancel();
        AppRunner.idleUntil(() -> false, 200);
    }

    /**
     * Presses the positive button of an AlertDialog. Any other kind of Dialog fails the cast.
     */
    private static void press(Dialog dialog) {
        ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> false, 200);
    }

    private static Dialog openReset(MainActivity main, String email) {
        // The "Can't log in?" link opens the reset dialog. The e-mail is typed into it, but its
        // button is left for press.
        main.findViewById(R.id.textCant).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText(email);
        return dialog;
    }

    /** Follows the paywall (Skip) and the setup (Skip, and PIN 1234 twice where one is asked for) to the home screen. */
    private static TravelActivity toHome(Activity activity) {
        // Each pass waits for the next started activity and acts on its class. TravelActivity ends
        // the loop. SubscriptionActivity is skipped, and any other class is taken as
        // PreferenceActivity, skipped, then given PIN 1234 twice if the keyboard shows. The loop
        // fails only when nothing starts within 10 s.
        while (true) {
            final Activity from = activity;
            assertTrue(AppRunner.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
            String next = shadowOf(from).peekNextStartedActivity().getComponent().getClassName();
            if (next.equals(TravelActivity.class.getName())) return AppRunner.next(from, TravelActivity.class);
            if (next.equals(SubscriptionActivity.class.getName())) {
                activity = AppRunner.next(from, SubscriptionActivity.class);
                shadowOf(activity).clickMenuItem(R.id.action_skip);
            } else {
                activity = AppRunner.next(from, PreferenceActivity.class);
                shadowOf(activity).clickMenuItem(R.id.action_skip);
                AppRunner.frames(activity, 1000);
                View keyboard = activity.findViewById(R.id.pin_keyboard);
                if (keyboard != null && keyboard.isShown()) {
                    typePin(activity, "1234");
                    typePin(activity, "1234");
                }
            }
        }
    }

    /**
     * Each digit taps its key and runs 200 ms of frames, and 600 ms more follow so the app can act
     * on the full PIN. A character outside 0–9 indexes outside KEYS and throws.
     */
    private static void typePin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            visible(activity, KEYS[digit - '0']).performClick();
            AppRunner.frames(activity, 200);
        }
        AppRunner.frames(activity, 600);
    }

    /** The shown view with this id (a ViewPager keeps the pages beside the current one too). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T visible(Activity activity, int id) {
        // Gathers every view with the id in tree order and returns the first one that is shown
        // with its left edge inside the window's width. Pages beside the current one lie off
        // screen, so the x test skips them. If none qualifies, an AssertionError names the id.
        List<View> found = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        for (View view : found) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            if (view.isShown() && at[0] >= 0 && at[0] < activity.getWindow().getDecorView().getWidth()) return (T) view;
        }
        throw new AssertionError("No shown view " + activity.getResources().getResourceEntryName(id));
    }

    /**
     * Pre-order walk: a group is added before its children, and every descendant is visited.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), id, found);
        }
    }

    private static void openBottomItem(TravelActivity travel, int position) {
        ListView bottom = travel.findViewById(R.id.bottom_menu_items);
        // The child at the position is passed as the clicked view, and the position doubles as the
        // id.
        bottom.performItemClick(bottom.getChildAt(position), position, position);
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, or a dismissed one, an empty list is returned, so idleUntil polls keep
        // waiting instead of failing.
        if (dialog == null || !dialog.isShowing()) return Collections.emptyList();
        return AppRunner.texts(dialog.getWindow().getDecorView());
    }

    private static boolean registered(String accessToken) {
        try {
            // Registered only when the server answers 200 with registered true. An IOException
            // counts as not registered so polling can go on.
            Response response = http("GET", "pushnotification", accessToken, null);
            return response.status == 200 && response.body.contains("\"registered\":true");
        } catch (IOException e) {
            return false;
        }
    }

    /** The server's access token for this sign-in, or null where it refuses it. */
    private static String passwordGrant(String email, String password, String scope) throws IOException {
        // Email and password are URL-encoded so characters such as '@' and '!' survive the form.
        // Any status other than 200 gives null.
        String form = "grant_type=password&client_id=DEV_CLIENT_ID_PLACEHOLDER&client_secret=DEV_CLIENT_SECRET_PLACEHOLDER"
                + "&scope=" + scope + "&username=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        Response response = http("POST", "token", null, form);
        if (response.status != 200) return null;
        return com.google.gson.JsonParser.parseString(response.body).getAsJsonObject().get("access_token").getAsString();
    }

    /**
     * Holds a raw server reply: the status code and the body decoded as UTF-8.
     */
    private static final class Response {
        int status;
        String body;
    }

    private static Response http(String method, String path, String accessToken, String form) throws IOException {
        // Calls the local server on ApiServer's default port. A bearer header is added only when a
        // token is given, and a form is sent URL-encoded as the request body.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ApiServer.DEFAULT_PORT + "/" + path).openConnection();
        connection.setRequestMethod(method);
        if (accessToken != null) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        // At status 400 and above HttpURLConnection throws from getInputStream, so the error
        // stream is read instead. A null stream leaves the body as an empty string.
        InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) in.transferTo(body);
        response.body = body.toString(StandardCharsets.UTF_8);
        connection.disconnect();
        return response;
    }
    //endregion
}
