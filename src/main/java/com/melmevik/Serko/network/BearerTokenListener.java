/*
 * Handles the outcome of a token request for an activity context. On success it stamps the token
 * with issue and expiry times and saves it through PrefUtils. On failure it routes the error
 * through UtilsApp.processErrorResponse with a callback that always clears the activity's
 * disposables. That callback logs the user out on a client error and resets a ConciergeActivity's
 * sync item on a server error. In both outcomes a TravelActivity is also told to run its trip data
 * queue.
 */
package com.melmevik.Serko.network;

import android.content.Context;
import android.util.Log;

import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.api.ErrorHandler;
import com.melmevik.Serko.api.responses.ErrorResponse;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.util.PrefUtils;

import org.joda.time.DateTime;

public class BearerTokenListener {

    /**
     * The failure path casts this to BaseActivity without a check, so it must be one there.
     */
    private Context that;


    public BearerTokenListener(Context context) {
        this.that = context;
    }

    public void onRequestFailure(Throwable t) {
        Log.e("",
                "BearerTokenListener onRequestFailure");
        UtilsApp.processErrorResponse(that, t, false, new ErrorHandler() {
            @Override
            public boolean onError(String error_type, ErrorResponse result) {
                return BearerTokenListener.this.processErrorResponse(error_type, result);
            }
        });
    }

    public void onRequestSuccess(Token result) {
        Log.e("",
                "BearerTokenListener onRequestSuccess!!!");
        if (that instanceof TravelActivity) {
            ((BaseActivity) that).tripDataQueue(that,
                    0,
                    "BearerTokenListener RequestSuccess");
        }
        DateTime now = new DateTime();
        // The stored expiry runs 120 seconds short of the server's lifetime. Example: expiresIn
        // 3600 gives an expiry 3480 seconds from now.
        DateTime expires = now.plusSeconds((int) (result.getExpiresIn() - 120L));
        result.setIssued(now.toDate());
        result.setExpires(expires.toDate());
        PrefUtils.saveToken(result);
    }

    private boolean processErrorResponse(String error_type,
                                         ErrorResponse result) {
        if (that instanceof TravelActivity) {
            ((BaseActivity) that).tripDataQueue(that,
                    0,
                    "BearerTokenListener RequestFailure");
        }
        ((BaseActivity) that).clearCompositeDisposable();
        // Falls back to error when error_description is null; the chosen text fills the logout
        // message.
        String err = result.error_description == null ? result.error
                : result.error_description;
        // Only a Client_Error returns true. A Server_Error and any other type return false.
        if ("Client_Error".equalsIgnoreCase(error_type)) {

            UtilsApp.sendLogout(that,
                    false,
                    String.format(that.getString(R.string.alert_logged_out_because_of),
                            err));
            UtilsApp.trackGAEvent("Error",
                    "Client_Error",
                    result.error);
            Log.e(getClass().getName(),
                    " onRequestFailure : HttpClientErrorException");

            return true;
        } else if ("Server_Error".equalsIgnoreCase(error_type)) {
            // Clears the animation on the sync item's action view, if one is set, and then removes
            // that view.
            if (that instanceof ConciergeActivity && ((ConciergeActivity) that).syncItem != null) {
                if (((ConciergeActivity) that).syncItem.getActionView() != null) {
                    ((ConciergeActivity) that).syncItem.getActionView().clearAnimation();
                }
                ((ConciergeActivity) that).syncItem.setActionView(null);
            }
            UtilsApp.trackGAEvent("Error",
                    "Server_Error",
                    result.message);
            Log.e(getClass().getName(),
                    " onRequestFailure : HttpServerErrorException");
        }
        return false;
    }


}
