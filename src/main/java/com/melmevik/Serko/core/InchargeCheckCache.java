/*
 * Checks whether the incharge profile is already cached and then either uses it or fetches it. The
 * background step only reads CacheUtils.inchargeProfile. With a cached profile, onPostExecute
 * installs it through AppApplication.setInchargeProfile and tells the home listener to load.
 * Without one, it requests the profile from the API, stores the result back in the cache, and
 * reports success or failure through a ProfileRequestListener built around the same home listener.
 */
package com.melmevik.Serko.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.InchargeHomeListener;
import com.melmevik.Serko.network.ProfileRequestListener;
import com.melmevik.Serko.util.CacheUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * Purpose: Async class for incharge home data caching
 */

public class InchargeCheckCache extends AsyncTask<Void, Void, Boolean> {

    private Activity that;
    private InchargeHomeListener inchargeHomeDataListener;
    private ProfileRequestListener profileListener;
    private Profile mProfile;

    /**
     * The activity must be a BaseActivity, because onPostExecute casts it to register the network
     * subscription.
     */
    public InchargeCheckCache(Activity activity,  InchargeHomeListener inchargeHomeDataListener) {
        this.that = activity;
        profileListener = new ProfileRequestListener(activity, Action.ACTION_PROFILE_REFRESH,
                "", LoginType.Incharge, inchargeHomeDataListener, null);
        this.inchargeHomeDataListener = inchargeHomeDataListener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Log.e("CheckCache", "doInBackground()");
        // doing our checking - just reading dynamic variables
        mProfile = CacheUtils.inchargeProfile;
        return mProfile != null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(!result) {
            Log.e("CheckCache", "onPostExecute() Network load will happen, either now or after token refresh");
            // Starting from just(true) and using flatMap defers the API call until subscription.
            // The resulting disposable is passed to the activity's addDisposable.
            Disposable disposable = Observable.just(true)
                    .flatMap(aBoolean -> ApiClient.getApiService().getInchargeProfile())
                    .compose(ApiClient.mySchedulers())
                    .subscribe(
                            profile -> {
                                CacheUtils.inchargeProfile = profile;
                                profileListener.onRequestSuccess(profile);
                            },
                            throwable -> {
                                profileListener.onRequestFailure(throwable);
                            });
            // Should implement it in a BaseActivity before using it;
            ((BaseActivity) that).addDisposable(disposable);
        }

        // mProfile is non-null only when result was true, so this branch and the network branch
        // never both run.
        if (inchargeHomeDataListener != null && mProfile != null) {
            AppApplication.setInchargeProfile(mProfile);
            inchargeHomeDataListener.onLoadHomeData();
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }
}
