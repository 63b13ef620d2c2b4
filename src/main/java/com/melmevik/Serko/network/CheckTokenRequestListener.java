/*
 * After a successful token check, passes the stored bookings listener and action to the host
 * activity's contentRequest, so the activity must be a BaseActivity. A failure is only logged.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.util.Log;

import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.fragments.main.TripFragment;

public class CheckTokenRequestListener {
    private Activity activity;
    private Action action;
    private TripFragment.BookingsRequestListener listener;

    public CheckTokenRequestListener(Activity activity, TripFragment.BookingsRequestListener listener, Action action) {
        this.activity = activity;
        this.listener = listener;
        this.action = action;
    }

    /**
     * The returned Token is not read, and a successful check is enough to start the content
     * request.
     */
    public void onRequestSuccess(Token result) {
        Log.e("CheckTokenRequestListener", "onRequestSuccess");
        ((BaseActivity) this.activity).contentRequest(this.listener, this.action);
    }

    public void onRequestFailure(Throwable fault) {
        Log.e("CheckTokenRequestListener", "onRequestFailure");
    }
}
