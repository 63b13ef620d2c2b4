package com.melmevik.Serko.network;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.PreferenceActivity;
import com.melmevik.Serko.activities.SubscriptionActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.OnFragmentInterface;
import com.melmevik.Serko.fragments.authenticate.CreatePasswordFragment;
import com.melmevik.Serko.fragments.incharge.InchargeLoginFragment;
import com.melmevik.Serko.fragments.main.ProfileFragment;
import com.melmevik.Serko.util.PrefUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Handles a loaded travel profile (loginType Online) or expense profile (loginType Incharge).
 * The profile is stored, with the preferences read elsewhere: PIN_REQUIRED (travel), IS_APPROVER,
 * INCHARGE_EMAIL, EXPENSE_NOTIFICATION, ITINERARY_NOTIFICATION and EXPENSE_PROFILE_TIMESTAMP
 * (expense). Then the action decides what follows:
 * <ul>
 * <li>ACTION_PROFILE_LOGIN: the screen after sign-in: the password change when the server asks
 * for one, otherwise TravelActivity, SubscriptionActivity or PreferenceActivity, decided as in
 * ChangePasswordListener.</li>
 * <li>ACTION_PROFILE_LOGIN_DELAYED: the Online sign-in of the login-both flow; the inCharge login
 * follows (after the password change when the server asks for one).</li>
 * <li>ACTION_PROFILE_REFRESH: the home listener reloads its data.</li>
 * <li>ACTION_PROFILE_UPDATE: a profile screen on show is built again from the new profile.</li>
 * </ul>
 * Login actions need an activity that implements OnFragmentInterface.
 */
public class ProfileRequestListener {

    private Activity activity;
    private Action action;
    private String oldPassword;
    private LoginType loginType;
    private InchargeHomeListener homeListener;
    private PullToRefreshLayout pullRefreshLayout;

    public ProfileRequestListener(Activity activity, Action action, String oldPassword, LoginType loginType,
                                  InchargeHomeListener homeListener, PullToRefreshLayout pullRefreshLayout) {
        this.activity = activity;
        this.action = action;
        this.oldPassword = oldPassword;
        this.loginType = loginType;
        this.homeListener = homeListener;
        this.pullRefreshLayout = pullRefreshLayout;
    }

    public void onRequestFailure(Throwable fault) {
        Log.e(getClass().getName(), " onRequestFailure");
        AppApplication.ProgressbarVisible(false);
        if (pullRefreshLayout != null) {
            pullRefreshLayout.setRefreshComplete();
        }
        UtilsApp.processErrorResponse(activity, fault);
    }

    public void onRequestSuccess(Profile profile) {
        Log.e(getClass().getName(), " onRequestSuccess, action: " + action);
        if (pullRefreshLayout != null) {
            pullRefreshLayout.setRefreshComplete();
        }
        if (profile == null) {
            AppApplication.ProgressbarVisible(false);
            return;
        }

        saveProfile(profile);

        if (action == Action.ACTION_PROFILE_LOGIN || action == Action.ACTION_PROFILE_LOGIN_DELAYED) {
            AppApplication.ProgressbarVisible(false);
            UtilsApp.setTimeLockinSharedPref(activity, null);
            OnFragmentInterface mListener = (OnFragmentInterface) activity;

            if (profile.requiresPasswordChange) {
                // ChangePasswordListener carries on from the password change.
                Fragment fragment = new CreatePasswordFragment();
                Bundle args = new Bundle();
                args.putString("old_password", oldPassword);
                args.putSerializable("login_type", loginType);
                args.putBoolean("login_both", action == Action.ACTION_PROFILE_LOGIN_DELAYED);
                fragment.setArguments(args);
                mListener.replaceFragment(fragment, null, true, true);
            } else if (action == Action.ACTION_PROFILE_LOGIN_DELAYED) {
                PrefUtils.putPreferences("SOL_PW_TASK_DONE", true);
                // The inCharge login comes next, without a way back to the Online one.
                Fragment fragmentLoginIncharge = new InchargeLoginFragment();
                Bundle argsIncharge = new Bundle();
                argsIncharge.putBoolean("login_both", true);
                argsIncharge.putBoolean("login_hide_back", true);
                argsIncharge.putSerializable("login_type", LoginType.Incharge);
                fragmentLoginIncharge.setArguments(argsIncharge);
                mListener.replaceFragment(fragmentLoginIncharge, null, true, true);
            } else {
                routeAfterLogin(mListener);
            }
        } else if (action == Action.ACTION_PROFILE_REFRESH) {
            AppApplication.ProgressbarVisible(false);
            if (homeListener != null) {
                homeListener.onLoadHomeData();
            }
        } else if (action == Action.ACTION_PROFILE_UPDATE) {
            AppApplication.ProgressbarVisible(false);
            refreshProfileScreen();
        } else {
            AppApplication.ProgressbarVisible(false);
        }
    }

    /**
     * Travel profiles go to AppApplication.setProfile, expense profiles to setInchargeProfile; each
     * with the preferences the other screens read.
     */
    private void saveProfile(Profile profile) {
        if (loginType == LoginType.Incharge) {
            AppApplication.setInchargeProfile(profile);
            PrefUtils.putPreferences("IS_APPROVER", profile.isApprover);
            PrefUtils.putPreferences("INCHARGE_EMAIL", profile.email);
            PrefUtils.putPreferences("EXPENSE_NOTIFICATION", profile.expenseApprovalNotificationEnabled);
            PrefUtils.putPreferences("ITINERARY_NOTIFICATION", profile.itineraryApprovalNotificationEnabled);
            // InchargeFragment reuses the expense profile for an hour from this time.
            PrefUtils.putPreferences("EXPENSE_PROFILE_TIMESTAMP", System.currentTimeMillis());
        } else {
            AppApplication.setProfile(profile);
            PrefUtils.putPreferences("PIN_REQUIRED", profile.requiresPin);
        }
    }

    /**
     * Same decision as ChangePasswordListener after a password change.
     */
    private void routeAfterLogin(OnFragmentInterface mListener) {
        if (loginType == LoginType.Incharge) {
            PrefUtils.putPreferences("SIC_PW_TASK_DONE", true);

            //Online password done but online setup not shown yet: skip travel screen
            boolean forceStartMain = PrefUtils.getBooleanPreferences("SOL_PW_TASK_DONE", false) &&
                    !PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false);

            if (!forceStartMain && PrefUtils.getBooleanPreferences("SIC_SETUP_SHOWN", false) && !UtilsApp.isPinRequired(activity, true)) {
                AppApplication.forceProfileUpdate = true;
                mListener.onActivityChange(TravelActivity.class, false, "", Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                startSetup(mListener);
            }
        } else {
            PrefUtils.putPreferences("SOL_PW_TASK_DONE", true);

            if (PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false) && !UtilsApp.isPinRequired(activity)) {
                mListener.onActivityChange(TravelActivity.class, false, "", Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                startSetup(mListener);
            }
        }
    }

    /**
     * The paywall is checked first, so non-subscribers reach the subscription screen before
     * preferences.
     */
    private void startSetup(OnFragmentInterface mListener) {
        if (AppApplication.features.global.hasPaywall && !AppApplication.isPremiumSubscriber) {
            mListener.onActivityChange(SubscriptionActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            mListener.onActivityChange(PreferenceActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
    }

    /**
     * A ProfileFragment on show reads the profile only when it is created, so it is replaced by a
     * new one.
     */
    private void refreshProfileScreen() {
        if (!(activity instanceof BaseActivity) || activity.isFinishing()) {
            return;
        }
        Fragment current = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(((BaseActivity) activity).getContainerViewId());
        if (current instanceof ProfileFragment && current.isResumed()) {
            ((BaseActivity) activity).replaceFragment(ProfileFragment.newInstance(), null, false, false);
        }
    }
}
