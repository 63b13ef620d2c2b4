/*
 * Handles the confirm button of a delete dialog for one profile item. It picks the delete call
 * from the given path, sends it with the item id, and hides the item's view. The call runs through
 * RxJava with the ApiClient schedulers, its result goes to a PutListener for the membership-delete
 * action, and its Disposable goes to the hosting activity, which must be a BaseActivity.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PutListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class ProfileDeleteClickListener implements DialogInterface.OnClickListener {

    private Activity that;
    private int itemId;
    private String url;
    private View v;

    public ProfileDeleteClickListener(Activity activity, int itemId, String url, View v){
        this.that = activity;
        this.itemId = itemId;
        this.url = url;
        this.v = v;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        AppApplication.ProgressbarVisible(true);
        PutListener putListener = new PutListener(that, Action.ACTION_PROFILE_MEMBERSHIP_DELETE, false);
        Disposable d = Observable.just(true)
                .flatMap(b -> {
                    // Compared against three exact paths; any other string falls through to the
                    // hotel loyalty delete.
                    if (url.equals("travel/passport"))
                        return ApiClient.getApiService().deletePassport(itemId);
                    else if (url.equals("travel/frequentflyer/profile"))
                        return ApiClient.getApiService().deleteFrequentFlyerProfile(itemId);
                    else if (url.equals("travel/loyalty/car/profile"))
                        return ApiClient.getApiService().deleteLoyaltyCarProfile(itemId);
                    else
                        return ApiClient.getApiService().deleteLoyaltyHotelProfile(itemId);
                })
                .compose(ApiClient.mySchedulers())
                .subscribe(response1 -> putListener.onRequestSuccess(response1), error -> putListener.onRequestFailure(error));

        ((BaseActivity) that).addDisposable(d);
        dialogInterface.dismiss();

        // Hidden straight away, before the server answers; nothing in this method shows it again
        // on failure.
        v.setVisibility(View.GONE);
    }
}
