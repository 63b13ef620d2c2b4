/*
 * Checks whether this device is registered for push notifications and, if the response says it is
 * not, registers the device token through UtilsFCM. A failed check is only logged and does not
 * retry.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.util.Log;

import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.responses.PushIsRegisteredResponse;
import com.melmevik.Serko.core.UtilsFCM;

public class CheckPushRequestListener {
    private Activity activity;

    protected Action action;

    public CheckPushRequestListener(Activity activity, Action action) {
        this.activity = activity;
        this.action = action;
    }

    public void onRequestFailure(Throwable fault) {
        Log.e(getClass().getName(), "OnRequestFailure");
    }


    public void onRequestSuccess(PushIsRegisteredResponse response) {
        if (response.registered) {
            Log.v("CHECK_PUSH", "Push notification registered");
        } else {
            Log.v("CHECK_PUSH", "Push notification not yet registered with Serko, registering...");
            // Registration is attempted only when the server reports false.
            UtilsFCM.registerDeviceToken(activity);
        }
    }

}
