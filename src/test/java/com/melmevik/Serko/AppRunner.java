package com.melmevik.Serko;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.activities.PreferenceActivity;
import com.melmevik.Serko.activities.SubscriptionActivity;
import com.melmevik.Serko.activities.TravelActivity;

import com.melmevik.Serko.server.ApiServer;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.views.DrawerItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: runs the API replacement beside the app, lets the main looper work, and looks at the screen. */
public final class AppRunner {
    private AppRunner() {
    }

    /** The controller of the activity next started last, to turn the device under it or restore it. */
    public static ActivityController<? extends Activity> controller;

    /** Waits for the activity to start another, checks which, and starts that one as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> started = Robolectric.buildActivity(expected, intent).setup();
        controller = started;
        T activity = started.get();
        idleUntil(() -> false, 300);
        return activity;
    }

    /**
     * Signs in from the launcher as a user does: the sign-in choice (R.id.btn_login_online or
     * btn_login_incharge), the form, then past the paywall and the first-run setup (Skip, and the
     * PIN 1234 typed twice where one is asked for), to the home screen.
     */
    public static TravelActivity signIn(int choice, String email, String password) {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> false, 500);
        activity.findViewById(choice).performClick();
        final Activity main = activity;
        idleUntil(() -> main.findViewById(R.id.btnLogin) != null, 10000);
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        while (true) {
            final Activity from = activity;
            idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
            String next = shadowOf(from).peekNextStartedActivity().getComponent().getClassName();
            if (next.equals(TravelActivity.class.getName())) return next(from, TravelActivity.class);
            if (next.equals(SubscriptionActivity.class.getName())) {
                activity = next(from, SubscriptionActivity.class);
                shadowOf(activity).clickMenuItem(R.id.action_skip);
            } else {
                activity = next(from, PreferenceActivity.class);
                shadowOf(activity).clickMenuItem(R.id.action_skip);
                frames(activity, 1000);
                View keyboard = activity.findViewById(R.id.pin_keyboard);
                if (keyboard != null && keyboard.isShown()) {
                    for (int i = 0; i < 8; i++) {
                        activity.findViewById(new int[] {R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4}[i % 4]).performClick();
                        frames(activity, 200);
                    }
                }
            }
        }
    }

    /** What a device has and Robolectric leaves empty: its 16-hex-digit ANDROID_ID (the app's preference key). */
    public static void prepareDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1c0a77d00db1e5");
    }

    /** Starts the API replacement on its port, or returns null where one already listens there. */
    public static ApiServer startServer() throws IOException {
        try (ServerSocket probe = new ServerSocket(ApiServer.DEFAULT_PORT)) {
            probe.setReuseAddress(true);
        } catch (IOException inUse) {
            return null;
        }
        return ApiServer.start(ApiServer.DEFAULT_PORT);
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds (network
     * answers arrive on other threads, animations need the clock).
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long clock = 20; ; clock += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            // Both clocks must have run the time out: a slow machine still moves the app's clock as far.
            if (System.currentTimeMillis() > end && clock >= timeoutMillis) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Lets the activity's window draw frames for that long: scrolls and some animations (a
     * ViewPager's page change) move only as the views are drawn.
     */
    public static void frames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** The texts of the shown TextViews (buttons and fields included), in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Calls the API server as the signed-in user. */
    public static JsonElement call(String method, String path, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ApiServer.DEFAULT_PORT + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + PrefUtils.getToken().getAccessToken());
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(path, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Opens the drawer and taps the item with that label, as a user does. */
    public static void tapTop(TravelActivity travel, String label) {
        tap(travel, travel.findViewById(R.id.top_menu_items), label);
    }

    public static void tap(TravelActivity travel, ListView list, String label) {
        // Forget what was started before (the location permission request), so the next started is the item's.
        while (shadowOf(travel).getNextStartedActivity() != null) ;
        ((DrawerLayout) travel.findViewById(R.id.drawer_layout)).openDrawer(travel.findViewById(R.id.navigation_drawer));
        frames(travel, 600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(label)) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
                frames(travel, 800);
                return;
            }
        }
        throw new AssertionError(label + " not in " + texts(list));
    }

    /** Taps Log Out in the drawer; gives the sign-in screen, with the other screens' restarts of it left behind. */
    public static MainActivity logOut(TravelActivity travel) {
        ListView bottom = travel.findViewById(R.id.bottom_menu_items);
        int logOut = bottom.getCount() - 1;
        assertEquals("Log Out", ((DrawerItem) bottom.getAdapter().getItem(logOut)).getTitle());
        bottom.performItemClick(bottom.getChildAt(logOut), logOut, logOut);
        MainActivity signIn = next(travel, MainActivity.class);
        // each screen still open takes the log-out broadcast and restarts the sign-in too
        while (shadowOf(travel).getNextStartedActivity() != null) ;
        return signIn;
    }

    /** The activity of that class the given one has started since last asked, or null. */
    public static Intent startedActivity(Activity from, Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }
}
