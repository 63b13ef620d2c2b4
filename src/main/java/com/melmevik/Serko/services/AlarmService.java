/*
 * The request code in the intent picks the path. A due-leave alarm posts its notification at once
 * and stops the service. A poll sets the polling flag, keeps the intent and asks GpsTracker for a
 * location; GpsTracker calls back gpsReturnedData, which sends the concierge request and ends in
 * doFinally, where the flag is cleared and the service stops. The polling flag, the kept intent,
 * the tracker and the disposables are the state shared between these steps, and onDestroy releases
 * the last two.
 */
package com.melmevik.Serko.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.api.PreferredTransport;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.NotificationTypes;
import com.melmevik.Serko.api.requests.ConciergeCardsReqObj;
import com.melmevik.Serko.api.responses.ConciergeCardsResponse;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.ConciergeUpdateRequestListener;
import com.melmevik.Serko.util.PrefUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import org.joda.time.DateTime;

/**
 * Runs the alarms set by UtilsApp.manageAlarm and started by AlarmBroadcastReceiver:
 * request code 311 polls the concierge cards in the background (with a fresh location), 312 posts
 * the due-leave notification for the booking in "booking_id" and records it in DUE_LEAVE_SENT_ID,
 * so the same booking is not scheduled again. Nothing runs once the user is logged out.
 */
public class AlarmService extends Service implements GpsTracker.OnGPSReturned {
    private static final String TAG = AlarmService.class.getSimpleName();

    /**
     * Created on the first poll and then reused by every later poll of this service instance.
     */
    public GpsTracker gps;

    /**
     * The intent of the poll in progress, handed to ConciergeUpdateRequestListener in
     * gpsReturnedData.
     */
    private Intent alarmIntent;
    /**
     * True from the start of a poll until its request finishes; while it is set, stopIfIdle leaves
     * the service running and further poll alarms are ignored.
     */
    private boolean polling;
    /**
     * Holds the poll subscriptions so onDestroy can dispose any request still running.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent reads as request code 0.
        int requestCode = intent != null ? intent.getIntExtra("request_code", 0) : 0;
        Log.e(TAG, "onStartCommand, request code: " + requestCode);

        if (PrefUtils.getToken() == null) {
            // stopIfIdle rather than stopSelf, so a poll already running is not cut short.
            stopIfIdle();
            return START_NOT_STICKY;
        }

        if (requestCode == Const.Keys.PENDING_INTENT_ALARM_DUE_LEAVE) {
            showDueLeaveNotification(intent);
            stopIfIdle();
        } else if (requestCode == Const.Keys.PENDING_INTENT_ALARM_RECEIVE
                && !polling
                && UtilsApp.featureActionable(null, AppApplication.features.tda)) {
            // Set before the tracker starts, because GpsTracker can call gpsReturnedData within
            // startTrackerUpdates itself (fresh last known fix, or no permission).
            polling = true;
            alarmIntent = intent;
            if (gps == null) {
                // Not interactive, so a missing permission is never requested from a service; the
                // last stored fix is used instead.
                gps = new GpsTracker(this, false);
            }
            // With the concierge screen showing, the listener hands the result to that screen;
            // otherwise the poll only checks ratings and alarms.
            gps.startTrackerUpdates(AppApplication.alarmAppContext != null ? Action.ACTION_POLLING_FOREGROUND : Action.ACTION_POLLING_BACKGROUND);
        } else {
            // Reached for unknown codes, a poll already in progress, or the concierge feature not
            // actionable.
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void gpsReturnedData(Location location, Action action) {
        ConciergeCardsReqObj obj = new ConciergeCardsReqObj();
        if (location == null) {
            // Without a fix the request is sent with no coordinates.
            obj.coordinates = null;
        } else {
            obj.coordinates.latitude = location.getLatitude();
            obj.coordinates.longitude = location.getLongitude();
        }
        if (PrefUtils.hasPreferences("TRAVEL_MODE")) {
            // The stored travel mode is kept as the name of a PreferredTransport constant.
            obj.groundTransportType = PreferredTransport.valueOf(PrefUtils.getStringPreferences("TRAVEL_MODE", null));
        }

        // The listener needs gps set (it stops it) and this service as context, so a failed poll
        // is retried through manageAlarm.
        ConciergeUpdateRequestListener listener = new ConciergeUpdateRequestListener(this, alarmIntent, action);
        // Starting from just(true) defers the API call until subscription. doFinally runs after
        // success, failure or disposal, and must clear polling before stopIfIdle, which checks it.
        Observable<ConciergeCardsResponse> observable = Observable.just(true)
                .flatMap(status -> ApiClient.getApiService().postConciergePoll(obj))
                .compose(ApiClient.mySchedulers())
                .doFinally(() -> {
                    polling = false;
                    stopIfIdle();
                });
        compositeDisposable.add(observable.subscribe(listener::onRequestSuccess, listener::onRequestFailure));
    }

    private void showDueLeaveNotification(Intent intent) {
        // A missing booking id reads as 0, and 0 is then stored in DUE_LEAVE_SENT_ID.
        int bookingId = intent.getIntExtra("booking_id", 0);
        String alarmTime = intent.getStringExtra("datetime");
        // The alarm is set ALARM_DUE_LEAVE_BUFFER_MINS before the time to leave.
        DateTime leaveBy = (alarmTime == null || alarmTime.isEmpty())
                ? new DateTime().plusMinutes(Const.Timeout.ALARM_DUE_LEAVE_BUFFER_MINS)
                : new DateTime(alarmTime).plusMinutes(Const.Timeout.ALARM_DUE_LEAVE_BUFFER_MINS);
        // The alarm time plus the buffer is printed with dtfTimeAmPm; an alarm at 08:15 with a
        // buffer of, say, 30 minutes shows 8:45 AM in that format.
        String message = getString(R.string.alarm_due_leave_message, UtilsApp.dtfTimeAmPm.print(leaveBy));

        Bundle extras = new Bundle();
        extras.putSerializable("launch_action", Action.ACTION_OPEN_SOL);
        extras.putString("type", NotificationTypes.Local.getStringValue());
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.putExtra("notification_extras", extras);
        // FLAG_ONE_SHOT lets the notification tap launch MainActivity only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Const.Keys.PENDING_INTENT_ALARM_DUE_LEAVE,
                launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The app name string is used as the notification channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_suitcase_red)
                .setContentTitle(getString(R.string.alert_push_title, getString(R.string.app_name)))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // A fixed notification id, so a newer due-leave notification replaces one still on show.
        NotificationManagerCompat.from(this).notify(Const.Keys.NOTIFICATION_ALARM, builder.build());

        PrefUtils.putPreferences("DUE_LEAVE_SENT_ID", bookingId);
    }

    /**
     * Stops the service only when no poll is in flight.
     */
    private void stopIfIdle() {
        if (!polling) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending timeout and location updates so the tracker does not call back into
        // a destroyed service.
        if (gps != null) {
            gps.stopTrackerUpdates();
        }
        compositeDisposable.dispose();
        super.onDestroy();
    }
}
