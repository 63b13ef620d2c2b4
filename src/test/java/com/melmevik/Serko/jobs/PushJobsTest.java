/*
 * Robolectric tests that feed data messages to the messaging service, read the notification it
 * posts from the shadow NotificationManager, and follow that notification's PendingIntent into the
 * activities it opens. The alarm test looks up scheduled alarms by request code, fires their
 * PendingIntents, and then builds and starts the requested service by hand. The helpers are static
 * and share no state; each push reads back notification 320, so a later push replaces an earlier
 * one. A user must be signed in before a push counts, and without sign-in the helper returns null.
 */
package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.DialogActivity;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.api.enums.ConciergeCardTypes;
import com.melmevik.Serko.fcm.MyFirebaseMessagingService;
import com.melmevik.Serko.fragments.incharge.InchargeExpenseApprovalFragment;
import com.melmevik.Serko.fragments.main.OffersFragment;
import com.melmevik.Serko.services.AlarmService;
import com.melmevik.Serko.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Push messages and the background card poll with its time-to-leave alarm. */
public class PushJobsTest extends AppTest {
    @Before
    public void prepare() throws Exception {
        // Runs before each test so that every test starts with this SKU counted as purchased.
        IInAppBillingService.Store.purchasedSkus.add("premium_subscription_4");
        ConciergeJobsTest.inAuckland();
    }

    /** Delivers a data message as the host does: the messaging service is created and handed it. */
    private static Notification push(String data, String message) {
        Map<String, String> payload = new HashMap<>();
        payload.put("data", data);
        payload.put("message", message);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("sender", payload, System.currentTimeMillis(), null));
        // Returns whatever is posted under id 320; if nothing is posted, the shadow returns null,
        // which the signed-out case checks.
        return notification(320);
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** The user taps the notification: its PendingIntent is sent and starts its activity. */
    private static <T extends Activity> T tap(Notification notification, Class<T> expected) throws Exception {
        // Sending the PendingIntent only records the start request in the shadow application; the
        // activity itself is not created.
        notification.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The recorded intent is used to build and set up the activity, so its extras reach
        // onCreate just as a real launch would deliver them.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        // The condition is never true, so the call only waits out its 300 ms for startup work to
        // finish.
        AppRunner.idleUntil(() -> false, 300);
        return activity;
    }

    private static Fragment top(Activity activity) {
        AppRunner.frames(activity, 500);
        // The activity must be a TravelActivity, or the cast throws.
        return ((TravelActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void pushOpensTheInformationDialogTheCardOrTheOffers() throws Exception {
        // Signed out, a push is dropped.
        assertNull(push("[1]", "Ignored"));

        AppRunner.signIn(R.id.btn_login_online, "sam.approver@example.com", "Travel2024!");
        // The test waits until the card response has loaded, so pushes that open cards have data
        // to show.
        AppRunner.idleUntil(() -> AppApplication.getConciergeCardsResponse() != null, 10000);

        tap(push("[1]", "Your agent has news"), DialogActivity.class);
        assertTrue(AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Your agent has news"));

        // A delayed flight: the app opens on the trips, then the travel-day card of that flight.
        MainActivity main = tap(push("[4]", "NZ417 is delayed"), MainActivity.class);
        // Each activity starts the next one in turn: main opens travel, and travel opens the
        // cards.
        TravelActivity travel = AppRunner.next(main, TravelActivity.class);
        ConciergeActivity cards = AppRunner.next(travel, ConciergeActivity.class);
        assertTrue(AppRunner.idleUntil(() -> cards.mPagerAdapter != null, 10000));
        AppRunner.frames(cards, 500);
        // The pager's current position indexes the application's card list, and the card at that
        // position must be the flight detail.
        assertEquals(ConciergeCardTypes.FlightDetail, AppApplication.getCards().get(cards.mPager.getCurrentItem()).type);

        MainActivity offersMain = tap(push("[13]", "Hotel deals this week"), MainActivity.class);
        TravelActivity offers = AppRunner.next(offersMain, TravelActivity.class);
        assertTrue(top(offers) instanceof OffersFragment);
    }

    @Test
    public void tappingTheNotificationOpensTheNewestOfTwoMessages() throws Exception {
        AppRunner.signIn(R.id.btn_login_online, "sam.approver@example.com", "Travel2024!");
        AppRunner.idleUntil(() -> AppApplication.getConciergeCardsResponse() != null, 10000);

        // Two messages arrive before the user looks; the second replaces the first in the shade.
        push("[1]", "Your agent has news");
        // Both pushes post under id 320, so this notification is the one that replaced the first.
        Notification shown = push("[1]", "Your hotel is confirmed");
        assertEquals("Your hotel is confirmed", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        tap(shown, DialogActivity.class);
        String dialog = AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(dialog, dialog.contains("Your hotel is confirmed"));
    }

    @Test
    public void pushOpensTheExpenseToApprove() throws Exception {
        AppRunner.signIn(R.id.btn_login_incharge, "sam.approver@example.com", "Expense2024!");
        // Incharge sign-in leads to a PIN prompt before the expense can open.
        MainActivity main = tap(push("[9, 5101]", "An expense waits for you"), MainActivity.class);
        // Incharge asks for the PIN set at sign-in.
        AppRunner.frames(main, 500);
        // The keys are pressed in order, with frames run after each press so that each digit
        // registers before the next.
        for (int key : new int[] {R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4}) {
            main.findViewById(key).performClick();
            AppRunner.frames(main, 200);
        }
        TravelActivity travel = AppRunner.next(main, TravelActivity.class);
        assertTrue(AppRunner.idleUntil(() -> travel.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof InchargeExpenseApprovalFragment, 10000));
    }

    @Test
    public void alarmsPollTheCardsAndTellWhenToLeave() throws Exception {
        AppRunner.signIn(R.id.btn_login_online, "sam.approver@example.com", "Travel2024!");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The test waits for request code 312 and then reads both alarms, on the expectation that
        // 311 is already set by then.
        AppRunner.idleUntil(() -> alarm(alarms, 312) != null, 10000);
        ShadowAlarmManager.ScheduledAlarm poll = alarm(alarms, 311);
        ShadowAlarmManager.ScheduledAlarm leave = alarm(alarms, 312);
        assertNotNull(poll);
        assertNotNull(leave);

        // The poll alarm fires: the receiver starts the service, which posts the cards again and
        // sets the next poll (cards last 15 minutes from the server's answer, a second later here).
        AppRunner.idleUntil(() -> false, 1100);
        // Firing the poll alarm only broadcasts its intent; startedService then runs the service
        // that the receiver requested.
        poll.operation.send();
        startedService();
        // The new poll alarm must trigger later than the one that fired. For example, if the first
        // poll was due at T, the rescheduled one must be due after T.
        assertTrue(AppRunner.idleUntil(() -> alarm(alarms, 311) != null && alarm(alarms, 311).triggerAtTime > poll.triggerAtTime, 10000));

        // The leave alarm fires: the notification shows and opens the app on the cards.
        leave.operation.send();
        startedService();
        // The leave notification uses id 321, separate from push notifications, so it does not
        // replace them.
        Notification dueLeave = notification(321);
        assertNotNull(dueLeave);
        assertTrue(String.valueOf(dueLeave.extras.getCharSequence(Notification.EXTRA_TEXT)), String.valueOf(dueLeave.extras.getCharSequence(Notification.EXTRA_TEXT)).length() > 0);
        assertEquals(2001, PrefUtils.getIntPreferences("DUE_LEAVE_SENT_ID", 0));
        // The saved intent is read without sending the PendingIntent, so no activity is started
        // here.
        assertEquals(MainActivity.class.getName(), shadowOf(dueLeave.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(AlarmManager alarms, int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms without a PendingIntent have a null operation and are skipped. The first
            // alarm with a matching request code is returned, or null if none matches.
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    /** Android starts the service the receiver asked for. */
    private static AlarmService startedService() {
        AppRunner.idleUntil(() -> false, 200);
        // The queue of started services is read in order, so each call takes the next request.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips the billing binding the app asked for at start.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
        // The service is created and then given a single start command with flags 0 and start id
        // 1, in the same way the system would start it.
        AlarmService service = Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1).get();
        AppRunner.idleUntil(() -> false, 300);
        return service;
    }
}
