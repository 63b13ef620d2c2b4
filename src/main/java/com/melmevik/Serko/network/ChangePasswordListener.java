/*
 * Reacts to the result of a password change request and routes the user to the next screen. On
 * failure it clears the username on the host MainActivity, hides the progress bar and passes the
 * error to the shared error handler. On success it clears the time lock and records in preferences
 * that the online or incharge password step is done. It then picks the next screen from the stored
 * setup flags, the PIN check and the paywall and subscription state. Navigation goes through the
 * host activity cast to OnFragmentInterface.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.activities.PreferenceActivity;
import com.melmevik.Serko.activities.SubscriptionActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.OnFragmentInterface;
import com.melmevik.Serko.fragments.incharge.InchargeLoginFragment;
import com.melmevik.Serko.util.PrefUtils;

public class ChangePasswordListener {

    private Activity activity;

    private OnFragmentInterface mListener;
    private LoginType loginType;
    private boolean loginBoth;

    public ChangePasswordListener(Activity activity, LoginType loginType, boolean loginBoth) {
        this.activity = activity;

        this.loginType = loginType;
        this.loginBoth = loginBoth;

        // The constructor throws ClassCastException unless the activity implements
        // OnFragmentInterface, so every screen that creates this listener must implement it.
        mListener = (OnFragmentInterface) activity;
    }

    /**
     * The host activity must also be a MainActivity here, or the cast below fails.
     */
    public void onRequestFailure(Throwable fault) {
        Log.e(getClass().getName(), " onRequestFailure");
        ((MainActivity) activity).username = "";

        AppApplication.ProgressbarVisible(false);
        UtilsApp.processErrorResponse(activity, fault);
    }

    public void onRequestSuccess(StatusResponse result) {
        UtilsApp.setTimeLockinSharedPref(activity, null);

        AppApplication.ProgressbarVisible(false);

        // Online login marks its password step done first, so a later incharge change can see it
        // through SOL_PW_TASK_DONE.
        if (loginType == LoginType.Online) {
            PrefUtils.putPreferences("SOL_PW_TASK_DONE", true);

            // In a combined login the user still has to sign in as incharge, so the flow stays in
            // this activity and swaps in the incharge login fragment.
            if (loginBoth) {
                //Open incharge login
                Fragment fragmentLoginIncharge = new InchargeLoginFragment();
                Bundle argsIncharge = new Bundle();
                // These flags mark the fragment as part of the combined flow, hide its back button
                // and set its login type to incharge.
                argsIncharge.putBoolean("login_both", true);
                argsIncharge.putBoolean("login_hide_back", true);
                argsIncharge.putSerializable("login_type", LoginType.Incharge);
                fragmentLoginIncharge.setArguments(argsIncharge);

                mListener.replaceFragment(fragmentLoginIncharge, null, true, true);
            } else if (PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false) &&
                    !UtilsApp.isPinRequired(activity)) {

                // The travel screen opens only when online setup was already shown and no PIN is
                // required.
                mListener.onActivityChange(TravelActivity.class, false, "", Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                // Otherwise the user goes to subscription if the paywall is on and they are not
                // premium, else to preferences, and the new-task plus clear-task flags drop the
                // back stack.
                if (AppApplication.features.global.hasPaywall && !AppApplication.isPremiumSubscriber) {
                    mListener.onActivityChange(SubscriptionActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    mListener.onActivityChange(PreferenceActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
        } else if (loginType == LoginType.Incharge) {
            // The incharge branch records its own step under a separate key.
            PrefUtils.putPreferences("SIC_PW_TASK_DONE", true);

            //Online password done but online setup not shown yet: skip travel screen
            boolean forceStartMain = PrefUtils.getBooleanPreferences("SOL_PW_TASK_DONE", false) &&
                    !PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false);

            // For example, with SOL_PW_TASK_DONE true and SOL_SETUP_SHOWN false, forceStartMain is
            // true, so the travel screen is skipped even if incharge setup was already shown.
            if (!forceStartMain) {
                if (PrefUtils.getBooleanPreferences("SIC_SETUP_SHOWN", false) && !UtilsApp.isPinRequired(activity, true)) {
                    // The profile-update flag is set only on this path, just before the travel
                    // screen opens.
                    AppApplication.forceProfileUpdate = true;
                    mListener.onActivityChange(TravelActivity.class, false, "", Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    if (AppApplication.features.global.hasPaywall && !AppApplication.isPremiumSubscriber) {
                        mListener.onActivityChange(SubscriptionActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        mListener.onActivityChange(PreferenceActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                }
            } else {
                if (AppApplication.features.global.hasPaywall && !AppApplication.isPremiumSubscriber) {
                    mListener.onActivityChange(SubscriptionActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    mListener.onActivityChange(PreferenceActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
        }
    }

    public void onRequestNotFound() {

    }
}
