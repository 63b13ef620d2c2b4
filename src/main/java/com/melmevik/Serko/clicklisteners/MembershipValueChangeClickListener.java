/*
 * Saves an edited membership number from a dialog's text field to the user's profile. The trimmed
 * text and the membership's program form the request body, and the stored path picks the
 * frequent-flyer, car or hotel endpoint. The request's result goes to a PutListener, and the Rx
 * subscription is handed to the activity so it can be disposed.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.requests.MembershipProfileReqObj;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PutListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class MembershipValueChangeClickListener implements DialogInterface.OnClickListener{

    private Activity that;
    private EditText sourceView;
    /**
     * Supplies both the program for the body and the id placed in the request path.
     */
    private Membership membership;
    private String uri;

    public MembershipValueChangeClickListener(Activity activity, EditText sourceView, Membership membership, String uri) {
        that = activity;
        this.sourceView = sourceView;
        this.membership = membership;
        this.uri = uri;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String sourceViewContent = (sourceView.getText().toString().trim());
        // Blank or whitespace-only input sends no request, and this listener does not close the
        // dialog or the keyboard.
        if(sourceViewContent.equals("")){
            return;
        }
        MembershipProfileReqObj membershipProfileReqObj = new MembershipProfileReqObj(membership.program, sourceViewContent);
        AppApplication.ProgressbarVisible(true);
        // The false argument is passed the same way for every endpoint. Unlike the booking
        // listener, no extra data bundle is supplied.
        PutListener putListener = new PutListener(that, Action.ACTION_PROFILE_MEMBERSHIP_UPDATE, false);

        Disposable disposable = Observable.just(true)
                .flatMap(input -> {
                    // Any path other than the frequent-flyer and car profile paths is sent to the
                    // hotel endpoint.
                    if (uri.equals("travel/frequentflyer/profile")) {
                        return ApiClient.getApiService().putFrequentFlyerProfile(membership.id, membershipProfileReqObj);
                    } else if (uri.equals("travel/loyalty/car/profile")) {
                        return ApiClient.getApiService().putLoyaltyCarProfile(membership.id, membershipProfileReqObj);
                    } else {
                        return ApiClient.getApiService().putLoyaltyHotelProfile(membership.id, membershipProfileReqObj);
                    }
                })
                .compose(ApiClient.mySchedulers())
                .subscribe(response -> putListener.onRequestSuccess(response), putListener::onRequestFailure
                );
        ((BaseActivity)that).addDisposable(disposable);
        // The keyboard is hidden and the dialog closed without waiting for the request to finish.
        UtilsApp.hideSoftInput(that, sourceView);
        dialog.dismiss();

    }
}
