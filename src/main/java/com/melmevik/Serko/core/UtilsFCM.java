/*
 * Manages this device's push notification token with the server. The one-argument
 * registerDeviceToken fetches the Firebase instance token and passes it to the two-argument form.
 * That form saves the token and app version through storeDeviceToken, then posts the token.
 * unregisterDeviceToken deletes the saved token on the server and discards the Firebase instance
 * ID, while checkSerkoRegistered asks the server for the current registration. Each request runs
 * as an Rx chain whose Disposable is handed to the activity, so the activity passed in must be a
 * BaseActivity.
 */
package com.melmevik.Serko.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.requests.PushRegisterReqObj;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.CheckPushRequestListener;
import com.melmevik.Serko.network.PostListener;
import com.melmevik.Serko.network.PutListener;
import com.melmevik.Serko.util.PrefUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

public class UtilsFCM {

    public static void makeGooglePlayServicesAvailable(Activity activity, OnCompleteListener<Void> listener) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The listener is registered against the activity, so Play services drops it when that
        // activity stops, and it may not run for a result that arrives later.
        apiAvailability.makeGooglePlayServicesAvailable(activity).addOnCompleteListener(activity, listener);
    }

    /**
     * Fetches the Firebase instance token and registers it with the server.
     * Shows an error dialog if the token cannot be obtained.
     */
    public static void registerDeviceToken(Activity activity) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    // A failed task also reaches the failure listener below, which shows the
                    // error, so returning here avoids a second dialog.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Catches errors from reading the result and from the synchronous part of the
                    // two-argument registerDeviceToken, such as the BaseActivity cast. A failed
                    // server post is not caught here; it goes to PostListener.
                    try {
                        String token = task.getResult().getToken();
                        registerDeviceToken(activity, token);
                    } catch (Exception e) {
                        Log.d("REGISTER_PUSH_BG", "Unable to register for Push Notifications");

                        // Display an error notification.
                        AlertDialog dialog = UtilsApp.notificationDialog(activity, "", activity.getString(R.string.alert_error_registering_push_notif), "");
                        // Showing a dialog on a finishing activity fails because its window is
                        // going away, so this check guards show(). The failure listener applies
                        // the same guard.
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                }).addOnFailureListener(e -> {
                    Log.d("REGISTER_PUSH_BG", "Unable to register for Push Notifications");

                    // Display an error notification.
                    AlertDialog dialog = UtilsApp.notificationDialog(activity, "", activity.getString(R.string.alert_error_registering_push_notif), "");
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                });
    }

    /**
     * Stores the given device token and posts it to the server,
     * if the user is logged in.
     */
    public static void registerDeviceToken(Activity activity, String token) {
        // Get the user's Serko auth token.
        Token sapiToken = PrefUtils.getToken();
        // Without a saved auth token, the token is neither stored nor sent.
        if (sapiToken == null) {
            return;
        }

        // Stop if the context is null.
        if (null == activity) {
            return;
        }

        // Create the push object.
        final PushRegisterReqObj pushObj = new PushRegisterReqObj(token);
        final String push = token;

        // The token is saved before the post, so it stays saved even if the server request fails.
        storeDeviceToken(activity, push);

        final PostListener listener = new PostListener(activity, Action.ACTION_REGISTER_PUSH_NOTIFICATION);
        // Observable.just(true).flatMap defers the API call until subscribe, and both outcomes go
        // to PostListener. The cast below runs after subscribing, so a non-BaseActivity throws
        // ClassCastException while the request is already under way.
        Disposable disposable = Observable.just(true)
            .flatMap(aBoolean -> ApiClient.getApiService().postPushNotification(pushObj))
            .compose(ApiClient.mySchedulers())
            .subscribe(response -> {
                listener.onRequestSuccess(response);
            }, throwable -> {
                listener.onRequestFailure(throwable);
            });
        ((BaseActivity) activity).addDisposable(disposable);
    }

    /**
     * Unregisters the stored device token from the server.
     */
    public static void unregisterDeviceToken(Activity activity) {
        String regid = PrefUtils.getStringPreferences("PROPERTY_REG_ID", "");
        // With no saved token, nothing is sent and the Firebase instance ID is kept.
        if (!regid.isEmpty()) {
            final PutListener listener = new PutListener(activity, Action.ACTION_UNREGISTER_PUSH_AND_LOGOUT, true);
            Disposable disposable = Observable.just(true)
                .flatMap(aBoolean -> ApiClient.getApiService().deletePushNotification(regid))
                .compose(ApiClient.mySchedulers())
                .subscribe(response -> {
                    listener.onRequestSuccess(response);
                }, throwable -> {
                    listener.onRequestFailure(throwable);
                });
            ((BaseActivity) activity).addDisposable(disposable);

            // Delete the Firebase instance ID.
            new Thread(() -> {
                try {
                    // deleteInstanceId blocks on network I/O, so it runs on its own thread, in
                    // parallel with the server delete. An IOException is only printed, and the
                    // saved preference is not cleared here.
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Runs only for a logged-in user. CheckPushRequestListener receives either the server's answer
     * or the error.
     */
    public static void checkSerkoRegistered(Activity activity) {
        // Get the user's Serko auth token.
        Token sapiToken = PrefUtils.getToken();
        if (sapiToken == null) {
            return;
        }

        final CheckPushRequestListener listener = new CheckPushRequestListener(activity, Action.ACTION_VALIDATE_PUSH_NOTIFICATION);
        Disposable disposable = Observable.just(true)
            .flatMap(aBoolean -> ApiClient.getApiService().getPushNotification())
            .compose(ApiClient.mySchedulers())
            .subscribe(response -> {
                listener.onRequestSuccess(response);
            }, throwable -> {
                listener.onRequestFailure(throwable);
            });
        ((BaseActivity) activity).addDisposable(disposable);
    }

    public static String getDeviceToken(final Context context) {
        String registrationId = PrefUtils.getStringPreferences("PROPERTY_REG_ID", "");
        if (registrationId.isEmpty()) {
            Log.d("GET_PUSH_ID", "Registration not found.");
            return "";
        }

        // Treat the registration as missing if it was stored by another app version.
        int registeredVersion = PrefUtils.getIntPreferences("PROPERTY_APP_VERSION", Integer.MIN_VALUE);
        int currentVersion = UtilsApp.getAppVersion(context);
        // A missing version reads as Integer.MIN_VALUE, which cannot equal a real version code, so
        // a token saved without a version counts as absent. After an app update, the old token
        // also returns "" until it is stored again.
        if (registeredVersion != currentVersion) {
            Log.d("GET_PUSH_ID", "App version changed.");
            return "";
        }
        return registrationId;
    }


    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    public static void storeDeviceToken(Context context, String regId) {
        // These keys must match the literals read in getDeviceToken and unregisterDeviceToken, or
        // the saved token will not be found.
        final String PROPERTY_REG_ID = "PROPERTY_REG_ID";
        final String PROPERTY_APP_VERSION = "PROPERTY_APP_VERSION";
        int appVersion = UtilsApp.getAppVersion(context);
        Log.d("STORE_PUSH_ID", "Saving registration id on app version " + appVersion);

        PrefUtils.putPreferences(PROPERTY_REG_ID, regId);
        PrefUtils.putPreferences(PROPERTY_APP_VERSION, Integer.valueOf(appVersion));
    }
}
