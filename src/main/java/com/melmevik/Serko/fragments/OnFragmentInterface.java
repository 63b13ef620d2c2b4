/*
 * Contract that the host activity of every BaseFragment must implement; BaseFragment casts its
 * host to this type in onAttach and forwards navigation, title, progress, action-bar and
 * disposable requests to it. Fragments reach these methods only through the mListener field, which
 * is null outside attachment.
 */
package com.melmevik.Serko.fragments;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import io.reactivex.disposables.Disposable;

public interface OnFragmentInterface
{
    void onActivityChange(Class<?> clazz, boolean clearActivity, String title, int titleId);

    void addFragment(int layoutId, Fragment fragment, String tag, int transit, boolean addToBackStack);

    void addFragment(Fragment fragment, String tag, int transit, boolean addToBackStack);

    void replaceFragment(int layoutId, Fragment fragment, String tag, int transit, boolean addToBackStack);

    void replaceFragment(Fragment fragment, String tag, int transit, boolean addToBackStack);

    /**
     * BaseFragment exposes this overload separately from the transit-based one, with a boolean
     * animation choice in place of a transit value.
     */
    void replaceFragment(Fragment fragment, String tag, boolean animated, boolean addToBackStack);

    void popBackStack();

    void popBackStack(String fragmentTag, int flag);

    void setTitleText(CharSequence title);

    void setTitleText(@StringRes int id_res);

    void setCurrentScreen(@Nullable String name, @Nullable String screenClass);

    void showProgress(Boolean visibility);

    void addDisposable(Disposable disposable);

    /**
     * CreatePasswordFragment calls this in onStart with the support action bar, enabled without
     * home, a title string and a color resource.
     */
    void onShowActionBar(ActionBar actionBar, boolean enabled, boolean withHome, String title, int colorId);

    void setDisplayHomeAsUpEnabled(Boolean show, View.OnClickListener drawerToggleDelegate);

    void setHomeAsUpIndicator(@DrawableRes int resId);

    void setDisplayHomeAsNav();
}
