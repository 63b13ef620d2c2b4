package com.melmevik.Serko.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.services.AlarmService;
import com.melmevik.Serko.util.PrefUtils;

import org.joda.time.DateTime;

/**
 * Receives the alarms set by UtilsApp.manageAlarm (extras "request_code" 311 or 312, "datetime",
 * "booking_id") and hands them to AlarmService. It is also the boot receiver that
 * UtilsApp.updateBootReceiverStatus switches on and off: alarms do not survive a reboot, so on
 * BOOT_COMPLETED the concierge poll is armed again; that poll schedules everything else.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.e(TAG, "Boot completed, re-arming the concierge poll");
            if (PrefUtils.getToken() != null) {
                UtilsApp.manageAlarm(context, null,
                        new DateTime().plusSeconds(Const.Timeout.ALARM_BUFFER_SECONDS).toString(),
                        Const.Keys.PENDING_INTENT_ALARM_RECEIVE, 0);
            }
            return;
        }

        Log.e(TAG, "Alarm received, request code: " + intent.getIntExtra("request_code", 0));
        Intent serviceIntent = new Intent(context, AlarmService.class);
        if (intent.getExtras() != null) {
            serviceIntent.putExtras(intent.getExtras());
        }
        context.startService(serviceIntent);
    }
}
