package com.melmevik.Serko.network;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.core.UtilsApp;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * Handles the result of a POST made from an activity; the twin of PutListener. On success it runs
 * the follow-up for `action`, reading what it needs from `payload`. Failures all go to
 * `UtilsApp.processErrorResponse`.
 */
public class PostListener {

    private Action action;
    private Activity that;
    private Bundle payload;

    /**
     * Leaves `payload` null. Use it only with actions whose branch reads no payload.
     */
    public PostListener(Activity that, Action action) {
        this.that = that;
        this.action = action;
    }

    public PostListener(Activity that, Action action, Bundle payload) {
        this.that = that;
        this.action = action;
        this.payload = payload;
    }


    public void onRequestFailure(Throwable e) {
        Log.e(getClass().getName(), "OnRequestFailure");
        UtilsApp.processErrorResponse(that, e);
    }

    public void onRequestSuccess(StatusResponse response) {
        AppApplication.ProgressbarVisible(false);

        if (action == Action.ACTION_REMIND_AUTHORISER) {
            // `payload` must hold "contact_name", the authoriser's first name.
            Toast.makeText(that, that.getString(R.string.alert_authoriser_reminded, payload.getString("contact_name")), Toast.LENGTH_SHORT).show();
            UtilsApp.trackGAEvent("User_Action", "Remind_Authoriser", "");

        } else if (action == Action.ACTION_MEMBERSHIP_ADD) {
            // The booking is fetched again so it shows the new membership. A missing
            // "booking_id" falls back to 0 and is still requested.
            BookingItemRequestListener bookingListener = new BookingItemRequestListener(that, action);
            Disposable d = Observable.just(true)
                    .flatMap(o -> ApiClient.getApiService().getBooking(payload.getInt("booking_id", 0)))
                    .compose(ApiClient.mySchedulers())
                    .subscribe((e) -> bookingListener.onRequestSuccess(e), (e) -> bookingListener.onRequestFailure(e));
            ((BaseActivity) that).addDisposable(d);
            UtilsApp.trackGAEvent("User_Action", "Membership_Add", "");

        } else if (action == Action.ACTION_PASSPORT_ADD) {
            UtilsApp.updateProfile(that, true, Action.ACTION_PROFILE_UPDATE, "", LoginType.Online);
            UtilsApp.trackGAEvent("User_Action", "Passport_Add", "");

        } else if (action == Action.ACTION_PROFILE_MEMBERSHIP_ADD) {
            Toast.makeText(that, that.getString(R.string.loyalty_added), Toast.LENGTH_SHORT).show();
            UtilsApp.updateProfile(that, true, Action.ACTION_PROFILE_UPDATE, "", LoginType.Online);
            UtilsApp.trackGAEvent("User_Action", "Profile_Membership_Add", "");

        } else if (action == Action.ACTION_REGISTER_PUSH_NOTIFICATION) {
            // The device token was already stored by UtilsFCM before the request.
            Log.d("REGISTER_PUSH", "Success");

        } else if (action == Action.ACTION_RESET_PASSWORD) {
            UtilsApp.notificationDialog(that, that.getString(R.string.alert_info), that.getString(R.string.alert_password_reset_sent), "").show();
            UtilsApp.trackGAEvent("User_Action", "Reset_Password", "");

        } else if (action == Action.ACTION_CAR_CHANGE_SEARCH || action == Action.ACTION_HOTEL_CHANGE_SEARCH) {
            // `payload` holds "booking_id", "segment_id" and the requested times. A refused change
            // shows the server's reason; an accepted one reloads the booking.
            if (response != null && !response.success) {
                UtilsApp.notificationDialog(that, "", response.reason, "").show();
                return;
            }
            Toast.makeText(that, that.getString(R.string.alert_change_requested), Toast.LENGTH_SHORT).show();
            AppApplication.forceBookingUpdate = true;
            AppApplication.forceTripUpdate = true;
            BookingItemRequestListener bookingListener = new BookingItemRequestListener(that, action);
            Disposable d = Observable.just(true)
                    .flatMap(o -> ApiClient.getApiService().getBooking(payload.getInt("booking_id", 0)))
                    .compose(ApiClient.mySchedulers())
                    .subscribe((e) -> bookingListener.onRequestSuccess(e), (e) -> bookingListener.onRequestFailure(e));
            ((BaseActivity) that).addDisposable(d);
            UtilsApp.trackGAEvent("User_Action", action == Action.ACTION_CAR_CHANGE_SEARCH ? "Car_Change" : "Hotel_Change", "");
        }
    }
}
