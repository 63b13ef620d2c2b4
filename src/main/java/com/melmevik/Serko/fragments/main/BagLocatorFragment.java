/*
 * Shows the user's registered beacons on a radar view, with a settings panel that slides in and
 * out when the screen is tapped. It builds on state held by BaseBeaconsFragment: the tracking and
 * alert flags, mDevices and mRegistered. The flags are loaded from preferences in onCreate and
 * changed by the panel's switches. On each view creation, each beacon discovery and each tracking
 * toggle, updateView refilters the registered devices into the radar. An intro layout with manage
 * and buy buttons is shown when no beacons are registered.
 */
package com.melmevik.Serko.fragments.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Region;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.database.model.DbBeacons;
import com.melmevik.Serko.fragments.beacon.BaseBeaconsFragment;
import com.melmevik.Serko.fragments.beacon.BeaconsManageFragment;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.widget.BeaconRadarView;

import java.util.ArrayList;
import java.util.List;

public class BagLocatorFragment extends BaseBeaconsFragment
{
    public static final int INVALID_POINTER = -1;
    private static final float TOUCH_SLOP_SENSITIVITY = 1f;
    private static final int MIN_FLING_VELOCITY = 400;
    private static final int MAXIMUM_FLING_VELOCITY = 8000;

    private ViewGroup mRootView;

    private View mSettingView;
    private View mIntroLayout;
    private BeaconRadarView mRadarView;

    /**
     * Current panel state; showSettingView ignores a request that matches it.
     */
    private boolean mVisibleSetting;
    private View mSettingItemOption;

    public static Fragment newInstance()
    {
        return new BagLocatorFragment();
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both flags default to true when the preference has never been saved.
        mEnableTracking = PrefUtils.getBooleanPreferences("BAG_LOCATION_TRACKING", true);
        mEnableAlert = PrefUtils.getBooleanPreferences("BAG_LOCATION_ALERT", true);
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view is inflated and wired once and returned again on later calls, so listeners
        // are not attached twice.
        if ( mRootView == null )
        {
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_bag_locator, container, false);

            mSettingView = mRootView.findViewById(R.id.setting_view);
            mIntroLayout = mRootView.findViewById(R.id.intro_layout);
            mRadarView = mRootView.findViewById(R.id.radar_view);

            mRootView.setOnClickListener(v -> showSettingView(!mVisibleSetting, null));

            mSettingItemOption = mSettingView.findViewById(R.id.setting_item_option);

            setupSettingView(mSettingView);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Re-run on every view creation so the intro's visibility follows the current mRegistered.
        setupIntroLayout(mIntroLayout);

        sync(mDevices);
        updateView();

        setTitleText(R.string.bag_locator_title);
    }

    @Override
    public void onBeaconsDiscovered (Region region, List<Beacon> beans)
    {
        super.onBeaconsDiscovered(region, beans);
        updateView();
    }

    /**
     * Binds one switch row to a title and an initial value. The row's own id decides what a toggle
     * does: setting_item_1 controls tracking, and any other row (here setting_item_2) controls
     * alerts.
     */
    private void setupSettingItem (View settingItem, String title, boolean value)
    {
        TextView textView = settingItem.findViewById(R.id.title_text);

        Switch switchButton = settingItem.findViewById(R.id.use_option);
        textView.setText(title);
        switchButton.setChecked(value);
        // Both rows contain a switch with the same layout id, so each switch gets its own
        // generated id.
        switchButton.setId(View.generateViewId());
        switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if ( settingItem.getId() == R.id.setting_item_1 )
            {
                setEnableTracking(isChecked);
                // The option row is visible only while tracking is on, matching the initial state
                // set in setupSettingView.
                mSettingItemOption.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                sync(mDevices);
                updateView();
            }
            else
            {
                setEnableAlert(isChecked);
            }
        });
    }

    private void setupSettingView (View settingView)
    {
        View item = settingView.findViewById(R.id.setting_item_3);
        // The manage row first hides the panel and opens the manage screen only after the hide
        // animation ends.
        item.setOnClickListener(v -> showSettingView(false, () -> viewManageBeacons()));

        item = settingView.findViewById(R.id.setting_item_1);
        setupSettingItem(item, getString(R.string.bag_location_tracking), mEnableTracking);

        item = settingView.findViewById(R.id.setting_item_2);
        setupSettingItem(item, getString(R.string.bag_location_alerts), mEnableAlert);

        mSettingItemOption.setVisibility(mEnableTracking ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when the panel is already in the requested state, and in that case
     * runAfterFinished is not run either. Visibility changes at once and the slide animation plays
     * on top of it. The callback is posted to the root view when the animation ends.
     */
    private void showSettingView (boolean visible, Runnable runAfterFinished)
    {
        if ( mVisibleSetting == visible )
            return;

        mVisibleSetting = visible;
        mSettingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), visible ? R.anim.slide_down : R.anim.roll_up);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart (Animation animation)
            {
            }

            @Override
            public void onAnimationEnd (Animation animation)
            {
                if ( runAfterFinished != null )
                {
                    mRootView.post(runAfterFinished);
                }
            }

            @Override
            public void onAnimationRepeat (Animation animation)
            {
            }
        });

        mSettingView.startAnimation(animation);
    }

    private void setupIntroLayout (View introLayout)
    {
        Button manage = introLayout.findViewById(R.id.manage);
        Button buy = introLayout.findViewById(R.id.buy);

        manage.setOnClickListener(v -> viewManageBeacons());
        buy.setOnClickListener(v -> {
            String uriString = getString(R.string.buy_beacons_uri);
            // Opens the buy link from a string resource. If no installed app can handle it, the
            // user sees a toast and the error is logged and sent as an analytics event instead of
            // crashing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException anfe)
            {
                Toast.makeText(getActivity(),getString(R.string.alert_unsupported_device),Toast.LENGTH_SHORT).show();
                Log.e("navigation", "ActivityNotFoundException for :" + uriString);
                UtilsApp.trackGAEvent("Error", "Call_Handler_Error", "");
            }
        });

        // The intro is shown only when UtilsApp.isListEmpty reports no registered beacons.
        introLayout.setVisibility(UtilsApp.isListEmpty(mRegistered) ? View.VISIBLE : View.GONE);
    }

    private void viewManageBeacons ()
    {
        replaceFragment(BeaconsManageFragment.newInstance(), null, true, true);
    }

    /**
     * While tracking is on, the radar receives only the registered devices that report isActive().
     * With tracking off it receives an empty list.
     */
    private void updateView ()
    {
        List<DbBeacons> activeDevices = new ArrayList<>();

        if ( mEnableTracking )
            for ( DbBeacons device : mRegistered )
            {
                if ( device.isActive() )
                    activeDevices.add(device);
            }

        mRadarView.setDevices(activeDevices);
    }
}
