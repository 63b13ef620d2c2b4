/*
 * Runs the travel concierge screen. It uses a custom toolbar title and home view, inflates the
 * concierge holder into the default frame, and chooses the first card type from notification
 * extras by writing AppApplication.currentCardType. onCreate starts a CheckCache for the
 * concierge-open action. The sync menu item sends the same action again and shows a spinning image
 * as its action view while it runs; isSyncRunning treats that view as the sign that a sync is
 * running. The lifecycle methods handle the PIN lock: onStart sends the user to MainActivity's
 * lock screen when locked or timed out, while pause, back and home refresh the lock timer only
 * while unlocked.
 */
package com.melmevik.Serko.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.ConciergePagerAdapter;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.ConciergeCardTypes;
import com.melmevik.Serko.api.enums.NotificationTypes;
import com.melmevik.Serko.core.CheckCache;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class ConciergeActivity extends BaseActivity
{
    private static final String SCREEN_NAME = "Travel Concierge";
    public ViewPager mPager;
    public ConciergePagerAdapter mPagerAdapter;
    /**
     * setCurrentConciergePin enables the first child of one frame in this list and disables the
     * first child of each of the others.
     */
    public List<FrameLayout> pinViews = new ArrayList<>();
    public boolean blockScrollToTease;
    public ImageView syncImage;
    public MenuItem syncItem;
    public Animation syncRotate;
    public HorizontalScrollView mHScroll;
    public LinearLayout prefStepLayout;

    LinearLayout toolbarHomeLayout;
    ImageView imgToolbarHome;
    TextView txtToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concierge);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar has just run, so getSupportActionBar is non-null here.
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The action bar's own title is hidden; setTitleText writes to txtToolbarTitle instead.
        actionBar.setDisplayShowTitleEnabled(false);

        toolbarHomeLayout = findViewById(R.id.toolbar_home_layout);
        imgToolbarHome = findViewById(R.id.toolbar_home);
        txtToolbarTitle = findViewById(R.id.toolbar_title);

        that = this;
        setCurrentScreen(SCREEN_NAME, null);
        // Opening this screen clears the locked flag; onStart may set it again.
        UtilsApp.setLocked(this, false);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            notificationExtras = extras.getBundle("notification_extras");
            if (notificationExtras != null)
            {
                // When the extras have no "data" key, the Information type is used, and it maps to
                // no card.
                String notificationType = notificationExtras.getString("data", NotificationTypes.Information.getStringValue());
                // The type may arrive wrapped in square brackets as a list; strip them and keep the first entry
                notificationType = notificationType
                        .replace("[", "")
                        .replace("]", "");
                // Worked example: "[a, b]" becomes "a, b", then split on commas keeps "a".
                notificationType = notificationType.split(",")[0].trim();

                // The five flight-disruption types open the flight detail card. Types matched by
                // none of these branches leave currentCardType as it was.
                if (notificationType.equals(NotificationTypes.FlightCancelled.getStringValue())
                        || notificationType.equals(NotificationTypes.FlightConnection.getStringValue())
                        || notificationType.equals(NotificationTypes.FlightDelayed.getStringValue())
                        || notificationType.equals(NotificationTypes.GateChanged.getStringValue())
                        || notificationType.equals(NotificationTypes.MissedFlight.getStringValue()))
                    AppApplication.currentCardType = ConciergeCardTypes.FlightDetail;

                else if (notificationType.equals(NotificationTypes.FlightDeparture.getStringValue()))
                    AppApplication.currentCardType = ConciergeCardTypes.CheckList;
                else if (notificationType.equals(NotificationTypes.Local.getStringValue()))
                    AppApplication.currentCardType = ConciergeCardTypes.GateOnTime;
            }
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout defaultFrame = findViewById(R.id.default_concierge_layout);
        // Inflating with a null parent means the root's layout parameters in the XML are not
        // applied before addView.
        LinearLayout conciergeLayout = (LinearLayout) inflater.inflate(R.layout.concierge_holder, null);
        defaultFrame.addView(conciergeLayout);

        prefStepLayout = findViewById(R.id.pref_step);

        // The linear interpolator keeps the endless rotation at a steady speed.
        syncRotate = AnimationUtils.loadAnimation(this, R.anim.rotate_infinite);
        syncRotate.setInterpolator(new LinearInterpolator());

        // A single sync image is inflated once and reused as the action view for each sync.
        syncImage = (ImageView) inflater.inflate(R.layout.action_sync, null);

        // The sync menu item sends this same concierge-open action later through contentRequest.
        new CheckCache(that, null, Action.ACTION_CONCIERGE_OPEN).execute();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered here, and cleared in onStop only if it still points at a ConciergeActivity.
        AppApplication.alarmAppContext = this;
        // The default timeout is LOCK_SCREEN_TIMEOUT, which is 30 minutes.
        long timeOut = PrefUtils.getLongPreferences("LOCK_SCREEN_TIMEOUT", Const.Timeout.LOCK_SCREEN_TIMEOUT);
        long timeStart = PrefUtils.getLongPreferences("TIME_OUT_LOCK", 0);

        // Timed out when no start time is stored (0) or more than timeOut milliseconds have passed
        // since it. With a 30-minute timeout and a start 10 minutes ago, isTimedOut is false.
        boolean isTimedOut = !(timeStart != 0 && ((System.currentTimeMillis() - timeStart) <= timeOut));

        // Locking happens only when a PIN has been saved.
        if (PrefUtils.hasPreferences("PIN") && (UtilsApp.isLocked(this) || isTimedOut))
        {
            Log.i("Concierge activity", "Locked: " + UtilsApp.isLocked(this) + ", Timedout: " + isTimedOut);

            // The flag is set before leaving, so onPause will not refresh the lock timer while
            // locked.
            UtilsApp.setLocked(this, true);
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("lock_screen", true);
            startActivity(mainIntent);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The timer is refreshed only while unlocked, so the time of the last unlocked pause is
        // what onStart measures against.
        if (!UtilsApp.isLocked(this))
            UtilsApp.setTimeLockinSharedPref(this, null);
    }

    @Override
    public void onStop()
    {
        // The instanceof check avoids clearing a context that another activity registered after
        // this one.
        if (AppApplication.alarmAppContext instanceof ConciergeActivity)
            AppApplication.alarmAppContext = null;
        System.gc();
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // Drops this activity's pending subscriptions before it goes back.
        clearCompositeDisposable();
        if (!UtilsApp.isLocked(this))
            UtilsApp.setTimeLockinSharedPref(this, null);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        // syncItem stays null until the menu is created; isSyncRunning and the sync branch below
        // use it without a null check.
        syncItem = menu.findItem(R.id.action_sync);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Every item other than sync acts as back, stops any sync spinner and reports the item as
        // not handled.
        if (id != R.id.action_sync)
        {
            if (!UtilsApp.isLocked(this))
                UtilsApp.setTimeLockinSharedPref(this, null);
            super.onBackPressed();
            if (null != syncItem)
            {
                if (syncItem.getActionView() != null)
                    syncItem.getActionView().clearAnimation();
                syncItem.setActionView(null);
            }

            return false;
        }

        // A non-null action view is the marker isSyncRunning checks; the back and home paths here
        // clear it.
        syncImage.startAnimation(syncRotate);
        syncItem.setActionView(syncImage);
        contentRequest(null, Action.ACTION_CONCIERGE_OPEN);
        return super.onOptionsItemSelected(item);
    }

    /**
     * An index outside pinViews throws, and each frame must already have a first child.
     */
    public void setCurrentConciergePin(int pinView)
    {
        for (FrameLayout fl : pinViews)
        {
            View view = fl.getChildAt(0);
            view.setEnabled(false);
        }
        View currentView = pinViews.get(pinView).getChildAt(0);
        currentView.setEnabled(true);
    }

    public boolean isSyncRunning()
    {
        // A running sync shows a please-wait dialog and returns true.
        if (syncItem.getActionView() != null)
        {
            UtilsApp.notificationDialog(that, getString(R.string.alert_update_in_progress), getString(R.string.alert_please_wait_background), "").show();
            return true;
        }
        else
            return false;
    }

    @Override
    public void setTitleText(CharSequence title) {
        txtToolbarTitle.setText(title);
    }

    @Override
    public void setTitleText(@StringRes int title) {
        txtToolbarTitle.setText(title);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(Boolean visible, View.OnClickListener click) {
        toolbarHomeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        toolbarHomeLayout.setOnClickListener(click);
    }

    @Override
    public void setHomeAsUpIndicator(@DrawableRes int resource) {
        imgToolbarHome.setImageResource(resource);
    }

    @Override
    public void setDisplayHomeAsNav()
    {
        // The home button repeats the back-and-stop-spinner path of onOptionsItemSelected.
        setDisplayHomeAsUpEnabled(true, v -> {
            if (!UtilsApp.isLocked(this))
                UtilsApp.setTimeLockinSharedPref(this, null);
            super.onBackPressed();
            if (null != syncItem)
            {
                if (syncItem.getActionView() != null)
                    syncItem.getActionView().clearAnimation();
                syncItem.setActionView(null);
            }
        });
        setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
    }
}
