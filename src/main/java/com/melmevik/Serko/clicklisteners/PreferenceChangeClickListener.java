/*
 * Handles a pick in a single-choice list of travel preferences. It marks the tapped row as the
 * only selected one, builds a full TravellerExperience from the stored profile with one field
 * replaced, and sends it to the server. The key given to the constructor names the field that the
 * tapped option's key replaces. The call runs through RxJava with the ApiClient schedulers, its
 * outcome goes to a PutListener, and its Disposable goes to the hosting activity, which must be a
 * BaseActivity.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.content.DialogInterface;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.adapters.ProfileOptionsAdapter;
import com.melmevik.Serko.api.TravellerExperience;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PutListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class PreferenceChangeClickListener implements DialogInterface.OnClickListener {

    private ProfileOptionsAdapter adapter;
    private Activity that;
    /**
     * Only preferredTransport, experienceRating, onTimePreference and offlineCommunication are
     * matched; any other value sends the stored values unchanged.
     */
    private String updateItem;

    public PreferenceChangeClickListener(Activity activity, ProfileOptionsAdapter adapter, String key){
        that = activity;
        this.adapter = adapter;
        updateItem = key;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Tapping the row that is already selected does nothing, so no request is sent for an
        // unchanged choice and the dialog stays open.
        if (adapter.getItem(i).isSelected()) return;
        int count = adapter.getCount();
        // The tapped row is unselected at this point, so toggling turns it on while every other
        // row is cleared; with three rows and i = 1, rows 0 and 2 end unselected and row 1
        // selected.
        for (int j = 0; j < count; j++) {
            if (j == i) {
                adapter.getItem(i).toggleSelection();
            } else {
                adapter.getItem(j).setSelected(false);
            }
        }
        adapter.notifyDataSetChanged();
        // Start from the current profile values and replace only the chosen item
        TravellerExperience travellerExperience = new TravellerExperience();
        // All five fields are copied so the unchanged ones keep their stored values in the update;
        // nonPreferredMealTypes is never replaced here.
        travellerExperience.nonPreferredMealTypes = AppApplication.getProfile().travellerExperience.nonPreferredMealTypes;
        travellerExperience.offlineCommunication = AppApplication.getProfile().travellerExperience.offlineCommunication;
        travellerExperience.onTimePreference = AppApplication.getProfile().travellerExperience.onTimePreference;
        travellerExperience.preferredTransport = AppApplication.getProfile().travellerExperience.preferredTransport;
        travellerExperience.experienceRating = AppApplication.getProfile().travellerExperience.experienceRating;

        if (updateItem.equals("preferredTransport")){
            travellerExperience.preferredTransport = adapter.getItem(i).getKey();
        }else if (updateItem.equals("experienceRating")){
            travellerExperience.experienceRating = adapter.getItem(i).getKey();
        }else if (updateItem.equals("onTimePreference")){
            travellerExperience.onTimePreference = adapter.getItem(i).getKey();
        }else if (updateItem.equals("offlineCommunication")){
            travellerExperience.offlineCommunication = adapter.getItem(i).getKey();
        }

        AppApplication.ProgressbarVisible(true);
        PutListener putListener = new PutListener(that, Action.ACTION_PREFERENCE_CHANGE, true);
        Disposable d = Observable.just(true)
                .flatMap(b -> {
                    return ApiClient.getApiService().updatePreferences(travellerExperience);
                })
                .compose(ApiClient.mySchedulers())
                .subscribe(response1 -> putListener.onRequestSuccess(response1), error -> putListener.onRequestFailure(error));

        ((BaseActivity) that).addDisposable(d);
        dialogInterface.dismiss();
    }
}
