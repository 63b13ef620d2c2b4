/*
 * Abstract base for fragments that hands navigation, titles, progress, action-bar state and Rx
 * disposables to the host activity through OnFragmentInterface. The host is captured in onAttach
 * and cleared in onDetach, and each delegating method quietly does nothing while no host is
 * attached. A local BroadcastReceiver is registered in onCreate with the filter from
 * getIntentFilter and unregistered in onDestroy, and each intent it receives is routed to
 * onHandleReceive. postAction passes runnables to AppApplication only while the fragment is added
 * and not detached.
 */
package com.melmevik.Serko.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmevik.Serko.AppApplication;

import io.reactivex.disposables.Disposable;

/**
 * A simple {@link Fragment} subclass
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Host activity seen through the interface; it is null before attach and after detach, which
     * is why every delegate checks it.
     */
    public OnFragmentInterface mListener;
    private BroadcastReceiver broadcastReceiver;
    private static final String TAG = "BaseFragment";

    public BaseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration runs in onCreate, before onCreateView, so a subclass's getIntentFilter must
        // not rely on its views; attach has already happened, so getActivity is available here.
        initializeMonitor();
    }

    @Override
    public void onDestroy() {
        cleanupMonitor();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInterface) context;
        } catch (ClassCastException e) {
            // Rethrowing with the host's name makes a host that lacks the interface fail at attach
            // time instead of silently ignoring every later delegate call.
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInterface");
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Same cast as the Context overload, so if both overloads run they leave the same
            // listener.
            mListener = (OnFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInterface");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty back stack means this fragment is a root screen, so the home button is switched
        // to navigation mode; for example, after the last stacked fragment is popped, the resumed
        // root shows the navigation indicator again.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            setDisplayHomeAsNav();
        }
    }

    @Override
    public void onDetach() {
        if (mListener != null) {
            mListener = null;
        }
        super.onDetach();
    }

    public ActionBar getActionBar() {
        // Assumes the host is an AppCompatActivity; any other host throws ClassCastException here.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public void invalidateOptionsMenu()
    {
        getActivity().invalidateOptionsMenu();
    }

    public synchronized boolean isFinishing() {
        // True before attachment, after removal, or while detached; it shares the fragment's lock
        // with both postAction overloads.
        return !isAdded() || isDetached();
    }

    public void addFragment(int layoutId, Fragment fragment, String tag, int transit,
                            boolean addToBackStack) {
        if (mListener != null) {
            mListener.addFragment(layoutId, fragment, tag, transit, addToBackStack);
        }
    }

    public void addFragment(Fragment fragment, String tag, int transit, boolean addToBackStack) {
        if (mListener != null) {
            mListener.addFragment(fragment, tag, transit, addToBackStack);
        }
    }

    public void replaceFragment(int layoutId, Fragment fragment, String tag, int transit,
                                boolean addToBackStack) {
        if (mListener != null) {
            mListener.replaceFragment(layoutId, fragment, tag, transit, addToBackStack);
        }
    }

    public void replaceFragment(Fragment fragment, String tag, int transit, boolean addToBackStack)
    {
        if(mListener != null)
        {
            mListener.replaceFragment(fragment, tag, transit, addToBackStack);
        }
    }

    public void replaceFragment(Fragment fragment, String tag, boolean animated,
                                boolean addToBackStack) {
        if (mListener != null) {
            mListener.replaceFragment(fragment, tag, animated, addToBackStack);
        }
    }

    public void popBackStack() {
        if (mListener != null) {
            mListener.popBackStack();
        }
    }

    public void popBackStack(String fragmentTag, int flag) {
        if (mListener != null) {
            mListener.popBackStack(fragmentTag, flag);
        }
    }

    public void setTitleText(CharSequence title) {
        if (mListener != null) {
            mListener.setTitleText(title);
        }
    }

    public void setTitleText(@StringRes int titleId) {
        if (mListener != null) {
            mListener.setTitleText(titleId);
        }
    }

    public void setCurrentScreen(@Nullable String screenName, @Nullable String screenClass)
    {
        if(mListener != null)
        {
            mListener.setCurrentScreen(screenName, screenClass);
        }
    }

    protected void showProgress(Boolean visibility) {
        if (mListener != null) {
            mListener.showProgress(visibility);
        }
    }

    public synchronized void postAction(Runnable action) {
        // The check is made only at post time, so a posted runnable can still run after the
        // fragment is later removed.
        if (isFinishing() || action == null) {
            return;
        }
        AppApplication.postAction(action);
    }

    public synchronized void postAction(Runnable action, long timeout) {
        if (isFinishing() || action == null) {
            return;
        }
        AppApplication.postAction(action, timeout);
    }

    @NonNull
    protected IntentFilter getIntentFilter() {
        return new IntentFilter();
    }

    /**
     * Hook for subclasses; it is called for every local broadcast that matches getIntentFilter.
     */
    protected void onHandleReceive(Context context, Intent intent) {
    }

    private void initializeMonitor() {
        // The null check stops a second call from registering another receiver.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "broadcast action is " + intent.getAction());
                    onHandleReceive(context, intent);
                }
            };
            IntentFilter filter = getIntentFilter();
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(broadcastReceiver, filter);
        }
    }

    private synchronized void cleanupMonitor() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(broadcastReceiver);
            // Clearing the field keeps a repeated cleanup from unregistering twice and lets
            // initializeMonitor register again.
            broadcastReceiver = null;
        }
    }

    public void addDisposable(Disposable disposable)
    {
        if (mListener != null)
        {
            mListener.addDisposable(disposable);
        }
    }

    public void setDisplayHomeAsUpEnabled(Boolean show, View.OnClickListener drawerToggleDelegate)
    {
        if(mListener != null)
        {
            mListener.setDisplayHomeAsUpEnabled(show, drawerToggleDelegate);
        }
    }

    public void setHomeAsUpIndicator(@DrawableRes int res)
    {
        if (mListener != null)
        {
            mListener.setHomeAsUpIndicator(res);
        }
    }

    public void setDisplayHomeAsNav()
    {
        if(mListener != null)
        {
            mListener.setDisplayHomeAsNav();
        }
    }
}
