/*
 * Receives Firebase Cloud Messaging callbacks. A data payload is copied into a Bundle and turned
 * into an app notification, but only while PrefUtils reports an authenticated user. A refreshed
 * token is passed to UtilsFCM together with the activity that BaseActivity reports as current. A
 * notification-only payload is just logged.
 */
package com.melmevik.Serko.fcm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsFCM;
import com.melmevik.Serko.util.PrefUtils;

import java.util.Iterator;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Only messages that carry data key/value pairs reach handlePayload; an empty data map
            // skips it entirely.
            handlePayload(remoteMessage.getSentTime(), remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String s)
    {
        Log.d(TAG, "Refreshed token: " + s);

        sendRegistrationToServer(s);
    }

    private void handlePayload(long sentTimestamp, Map data)
    {
        Bundle extras = new Bundle();

        for(Iterator<String> iter = data.keySet().iterator(); iter.hasNext();)
        {
            String key = iter.next();
            // The map is raw, so each value is cast; FCM data payloads map strings to strings, so
            // the cast matches what RemoteMessage supplies.
            String value = (String) data.get(key);

            extras.putString(key, value);
        }

        // A message that arrives while signed out is logged and dropped, not stored for later.
        if(PrefUtils.isUserAuthenticated())
        {
            UtilsApp.appCreateNotification(this, extras);
            Log.i("GcmIntentService", "Received: " + extras.toString());
        }
        else
        {
            Log.i("GcmIntentService", "User not logged in, ignoring GCM message: " + extras.toString());
        }
    }

    private void sendRegistrationToServer(String deviceToken)
    {
        // The token is sent with whatever activity is current at refresh time, since the service
        // itself has no activity.
        Activity currentActivity = BaseActivity.getCurrentActivity();

        UtilsFCM.registerDeviceToken(currentActivity, deviceToken);
    }
}
