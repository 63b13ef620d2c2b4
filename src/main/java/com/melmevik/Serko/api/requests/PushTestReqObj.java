/*
 * Test push request that names GCM as the service. When Play Services are available and a device
 * token exists, it also fills in the token, message and data.
 */
package com.melmevik.Serko.api.requests;

import android.app.Activity;

import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsFCM;

public class PushTestReqObj {

    public String data;
    public String message;
    public String pns;

    /**
     * pnsHandle
     * push notification handle (FCM device token)
     */
    public String pnsHandle;

    public String username;


    public PushTestReqObj(Activity activity, String message, String data) {

        pns = "GCM";
        if (UtilsApp.checkPlayServices(activity)) {
            String deviceToken = UtilsFCM.getDeviceToken(activity);
            // If the Play Services check fails or the token is empty, only pns is set and the
            // other fields stay null.
            if (!deviceToken.isEmpty()) {
                pnsHandle = deviceToken;
                username = "";
                this.message = message;
                this.data = data;
            }
        }

    }

}
