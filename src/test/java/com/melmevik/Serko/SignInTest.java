/*
 * Walks one traveller from the launcher through the online sign-in form, the paywall and the setup
 * screen to the trips list, against the API replacement that AppTest starts. AppRunner.next takes
 * each screen change from the intent the previous activity started and checks its class.
 */
package com.melmevik.Serko;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.activities.PreferenceActivity;
import com.melmevik.Serko.activities.SubscriptionActivity;
import com.melmevik.Serko.activities.TravelActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app from its launcher: sign-in, the paywall and the setup, to the trips list. */
public class SignInTest extends AppTest {
    @Test
    public void signsInFromTheLauncherToTheTripsList() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A condition that never holds makes idleUntil run the looper for the whole half second,
        // so the launcher has finished starting before the tap.
        AppRunner.idleUntil(() -> false, 500);
        main.findViewById(R.id.btn_login_online).performClick();
        // The form appears only after the tap, so the wait lasts until btnLogin exists.
        AppRunner.idleUntil(() -> main.findViewById(R.id.btnLogin) != null, 2000);
        ((EditText) main.findViewById(R.id.editEmail)).setText("alex.traveller@example.com");
        ((EditText) main.findViewById(R.id.editPassword)).setText("Travel2024!");
        main.findViewById(R.id.btnLogin).performClick();

        Activity subscription = AppRunner.next(main, SubscriptionActivity.class);
        shadowOf(subscription).clickMenuItem(R.id.action_skip);
        Activity preferences = AppRunner.next(subscription, PreferenceActivity.class);
        shadowOf(preferences).clickMenuItem(R.id.action_skip);
        Activity travel = AppRunner.next(preferences, TravelActivity.class);

        // The trips arrive from the server after sign-in, so the test waits up to ten seconds for
        // one title and then expects the second on the same screen.
        assertTrue(AppRunner.idleUntil(() -> AppRunner.texts(travel.getWindow().getDecorView()).contains("WELLINGTON CLIENT VISIT"), 10000));
        List<String> texts = AppRunner.texts(travel.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("SYDNEY CONFERENCE"));
    }
}
