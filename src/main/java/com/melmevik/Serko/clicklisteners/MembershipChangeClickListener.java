/*
 * Handles a tap on one program in the booking's membership chooser and sends the matching add or
 * remove request for that booking. The adapter's items carry selection state, which this listener
 * changes and redraws before the request runs. The stored path chooses whether the frequent-flyer,
 * car or hotel endpoint is used. The results go to a PostListener or PutListener, which receive
 * the booking id in a bundle.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.adapters.ProfileOptionsAdapter;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.requests.MembershipBookingReqObj;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PostListener;
import com.melmevik.Serko.network.PutListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class MembershipChangeClickListener implements DialogInterface.OnClickListener {

    private Activity that;
    private ProfileOptionsAdapter adapter;
    private String uri;
    private int bookingId;

    public MembershipChangeClickListener(Activity activity, ProfileOptionsAdapter adapter, int bookingId, String uri) {
        that = activity;
        this.adapter = adapter;
        this.uri = uri;
        this.bookingId = bookingId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int count = adapter.getCount();
        // When any row is already marked selected, the user is told to contact an agent, and the
        // method returns before any request is made.
        for (int i = 0; i < count; i++) {
            if (adapter.getItem(i).isSelected()) {
                UtilsApp.notificationDialog(that, that.getString(R.string.alert_info), that.getString(R.string.contact_agent_for_loyalty_changes), "").show();
                return;
            }
        }
        Bundle additionalData = new Bundle();
        // The booking id is placed under the key booking_id so the result listener knows which
        // booking changed.
        additionalData.putInt("booking_id", bookingId);
        // For a tapped row that is marked selected, the mark is removed on screen before the
        // delete request is sent.
        if(adapter.getItem(which).isSelected()) {
            adapter.getItem(which).setSelected(false);
            adapter.notifyDataSetChanged();

            AppApplication.ProgressbarVisible(true);
            PutListener putListener = new PutListener(that, Action.ACTION_MEMBERSHIP_DELETE, true, additionalData);
            Disposable disposable = Observable.just(true)
                    .flatMap(input -> {
                        // The stored path chooses the endpoint, and any path that matches neither
                        // of the first two falls through to hotel. The item is read inside the
                        // lambda, when the request is subscribed.
                        if (uri.equals("travel/frequentflyer/booking")) {
                            return ApiClient.getApiService().deleteFrequentFlyerBooking(bookingId, adapter.getItem(which).getId(), false);
                        } else if (uri.equals("travel/loyalty/car/booking")) {
                            return ApiClient.getApiService().deleteLoyaltyCarBooking(bookingId, adapter.getItem(which).getId(), false);
                        } else {
                            return ApiClient.getApiService().deleteLoyaltyHotelBooking(bookingId, adapter.getItem(which).getId(), false);
                        }
                    })
                    .compose(ApiClient.mySchedulers())
                    .subscribe(response -> putListener.onRequestSuccess(response), putListener::onRequestFailure
                    );
            ((BaseActivity)that).addDisposable(disposable);
            dialog.dismiss();

        } else {
            // This pass keeps at most one row selected: the tapped row is toggled and every other
            // row is cleared.
            for (int i = 0; i < count; i++) {
                if (i == which) {
                    adapter.getItem(which).toggleSelection();
                } else {
                    adapter.getItem(i).setSelected(false);
                }
            }
            adapter.notifyDataSetChanged();
            // The request body is built from the tapped item's key, program id and value.
            MembershipBookingReqObj membershipBookingReqObj = new MembershipBookingReqObj(adapter.getItem(which).getKey(), adapter.getItem(which).getProgramId(), adapter.getItem(which).getValue());
            AppApplication.ProgressbarVisible(true);
            PostListener postListener = new PostListener(that, Action.ACTION_MEMBERSHIP_ADD, additionalData);

            Disposable disposable = Observable.just(true)
                    .flatMap(input -> {
                        if (uri.equals("travel/frequentflyer/booking")) {
                            return ApiClient.getApiService().postFrequentFlyerBooking(bookingId, membershipBookingReqObj);
                        } else if (uri.equals("travel/loyalty/car/booking")) {
                            return ApiClient.getApiService().postLoyaltyCarBooking(bookingId, membershipBookingReqObj);
                        } else {
                            return ApiClient.getApiService().postLoyaltyHotelBooking(bookingId, membershipBookingReqObj);
                        }
                    })
                    .compose(ApiClient.mySchedulers())
                    .subscribe(response -> postListener.onRequestSuccess(response), postListener::onRequestFailure
                    );
            ((BaseActivity)that).addDisposable(disposable);
            // The dialog closes right away, while the request result is handled by the
            // PostListener.
            dialog.dismiss();
        }
    }
}
