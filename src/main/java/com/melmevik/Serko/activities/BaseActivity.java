/*
 * Abstract base for the app's activities. It carries out the fragment-host callbacks that
 * fragments use to add, replace and pop fragments, set up the action bar and switch activities,
 * and it runs the background fetch of bookings and concierge cards. onStart registers a local
 * logout receiver and publishes this activity's indicator dialog and itself app-wide, and onStop
 * hides the indicator and unregisters the receiver. contentRequest either reuses the stored GPS
 * location or asks GpsTracker for a new fix, which comes back through gpsReturnedData into
 * performConciergeRequest. Network subscriptions share one CompositeDisposable, and a
 * pending-request counter ends pull-to-refresh when it drops to zero.
 */
package com.melmevik.Serko.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Bookings;
import com.melmevik.Serko.api.PreferredTransport;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.requests.ConciergeCardsReqObj;
import com.melmevik.Serko.api.responses.ConciergeCardsResponse;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.dialogs.IndicatorDialog;
import com.melmevik.Serko.fragments.OnFragmentInterface;
import com.melmevik.Serko.fragments.main.DrawerFragment;
import com.melmevik.Serko.fragments.main.TripFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.ConciergeUpdateRequestListener;
import com.melmevik.Serko.services.GpsTracker;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.util.PrefUtils;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

public abstract class BaseActivity extends AppCompatActivity implements OnFragmentInterface, GpsTracker.OnGPSReturned {
    private static final String TAG = "BaseActivity";
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Shared by all BaseActivity subclasses in the process: onResume adds one and onPause
     * subtracts one, so zero means none of them is in the foreground.
     */
    private static AtomicInteger activityCount = new AtomicInteger();
    /**
     * Set in onStart to the most recently started activity and not cleared in onStop, so it can
     * still point to a stopped activity.
     */
    private static Activity currentActivity;
    /**
     * contentRequest and performConciergeRequest count requests in tripDataQueue only when this
     * holds a TravelActivity; nothing in this class assigns it.
     */
    public Activity that;
    /**
     * When non-null, onActivityChange forwards this bundle to the next activity under the extra
     * "notification_extras".
     */
    public Bundle notificationExtras;
    public GpsTracker gps;
    protected DrawerFragment mDrawerFragment;
    private IndicatorDialog indicatorDialog;
    protected boolean mResumed;
    /**
     * Static, so every instance shares it; each fragment add or replace stamps tempBlockBack with
     * the current time in milliseconds.
     */
    protected static long backPressed, tempBlockBack;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Number of outstanding trip or concierge requests; each request started for a TravelActivity
     * adds 1, and the count is clamped at zero when lowered.
     */
    private int tripDataQueue = 0;
    /**
     * fragmentPopBackStack resets this to false, but only when it actually pops.
     */
    public boolean mInchargeShouldPopFragment = false;

    /**
     * Created lazily by getCompositeDisposable and recreated if it has been disposed.
     */
    private CompositeDisposable compositeDisposable = null;

    public FirebaseAnalytics getFirebaseAnalytics() {
        // Fetched on first use and cached for later calls.
        if (firebaseAnalytics == null)
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        return firebaseAnalytics;
    }

    @Override
    public void setDisplayHomeAsNav() {
    }

    // 9999 only queries whether an update is running; other values adjust the pending count
    public boolean tripDataQueue(Context text, int test, String callTag) {
        // For 9999 a please-wait dialog is shown and true is returned only while the count is
        // above zero; the count itself is not changed.
        if (test == 9999) {
            Log.d("TripDataQueue", "Tag:" + callTag + ", int:" + test + ", queue:" + tripDataQueue);
            if (tripDataQueue > 0) {
                UtilsApp.notificationDialog(
                    text,
                    text.getString(R.string.alert_update_in_progress),
                    text.getString(R.string.alert_please_wait_background),
                    ""
                ).show();
                return true;
            } else {
                return false;
            }
        } else {
            // Counting only applies when the given context is a TravelActivity, and false is
            // returned either way. Example: queue 2 with test -1 gives 1; queue 0 with test -1
            // gives -1, which is clamped to 0 and completes the shared pull-to-refresh layout.
            if (text instanceof TravelActivity) {
                tripDataQueue = tripDataQueue + test;
                Log.d("TripDataQueue", "Tag:" + callTag + ", int:" + test + ", queue:" + tripDataQueue);
                if (tripDataQueue <= 0) {
                    tripDataQueue = 0;
                    if (AppApplication.mPullToRefreshLayout != null) {
                        AppApplication.mPullToRefreshLayout.setRefreshComplete();
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is set up in every subclass before any other work in onCreate.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().build()).build());

        // Hides an indicator left showing by a previous activity before this activity creates its
        // own dialog.
        if (AppApplication.progressbar != null)
            showProgress(false);
        indicatorDialog = new IndicatorDialog(BaseActivity.this);
    }

    @Override
    public void onStart() {
        super.onStart();

        initializeMonitor();
        // From now on the app-wide showProgress calls drive this activity's dialog, so the most
        // recently started activity owns the indicator.
        AppApplication.progressbar = indicatorDialog;
        currentActivity = this;
    }

    @Override
    public void onStop() {
        Log.e("", TAG + " : onStop");
        // Hides the shared indicator so it does not stay up for a stopped activity.
        if (AppApplication.progressbar != null)
            AppApplication.ProgressbarVisible(false);
        // Unregisters the logout receiver so broadcasts are handled only between onStart and
        // onStop; initializeMonitor registers it again on the next onStart.
        cleanupMonitor();
        super.onStop();
    }

    @Override
    protected void onPause() {
        mResumed = false;
        activityCount.decrementAndGet();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityCount.incrementAndGet();
        mResumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default transition of the back navigation with a fade.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public static int getActivityCount() {
        return activityCount.get();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void addFragment(int containerViewId, Fragment fragment, String fragmentTag, int transition, boolean addToBackStack) {

        if (isFinishing()) {
            return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // TRANSIT_FRAGMENT_FADE is mapped to slide animators and TRANSIT_FRAGMENT_OPEN to push-up
        // and push-down. Any other value gets no custom animation.
        if (transition == FragmentTransaction.TRANSIT_FRAGMENT_FADE) {
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
        } else if (transition == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            fragmentTransaction.setCustomAnimations(R.animator.push_up_in, R.animator.fade_out, R.animator.fade_in, R.animator.push_down_out);

        }
        if (addToBackStack) {
            // The fragment tag is also the back-stack entry name, which popBackStack(tag, flags)
            // uses to find it.
            fragmentTransaction.addToBackStack(fragmentTag);

        }
        fragmentTransaction.add(containerViewId, fragment, fragmentTag);
        // commitAllowingStateLoss still commits after onSaveInstanceState, but the change can then
        // be lost if the activity state is restored.
        fragmentTransaction.commitAllowingStateLoss();
        tempBlockBack = System.currentTimeMillis();
    }

    @Override
    public void addFragment(Fragment fragment, String fragmentTag, int transit, boolean addToBackStack) {
        // Uses getContainerViewId, which subclasses may override to target another container.
        addFragment(getContainerViewId(), fragment, fragmentTag, transit, addToBackStack);
    }

    @Override
    public void replaceFragment(int containerViewId, Fragment fragment, String fragmentTag, int transit, boolean addToBackStack) {

        if (isFinishing()) {
            return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_FADE) {
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            fragmentTransaction.setCustomAnimations(R.animator.push_up_in, R.animator.fade_out, R.animator.fade_in, R.animator.push_down_out);
        }
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragmentTag);
        }
        // replace removes whatever fragments are currently in the container before adding this
        // one.
        fragmentTransaction.replace(containerViewId, fragment, fragmentTag);
        fragmentTransaction.commitAllowingStateLoss();
        tempBlockBack = System.currentTimeMillis();
    }


    @Override
    public void replaceFragment(Fragment fragment, String fragmentTag, int transition, boolean addToBackStack) {
        replaceFragment(getContainerViewId(), fragment, fragmentTag, transition, addToBackStack);
    }

    @Override
    public void replaceFragment(Fragment fragment, String fragmentTag, boolean animate, boolean addToBackStack) {

        if (isFinishing()) {
            return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Unlike the overloads above, animate selects a standard transition rather than custom
        // animators: TRANSIT_FRAGMENT_OPEN when true, TRANSIT_NONE when false.
        int defaultTransition = animate ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_NONE;

        fragmentTransaction.setTransition(defaultTransition);
        if (addToBackStack) {

            fragmentTransaction.addToBackStack(fragmentTag);
            // Adding to the back stack also turns on the action bar up arrow and sets its icon.
            setDisplayHomeAsUpEnabled(true, v -> popBackStack());
            setHomeAsUpIndicator(R.drawable.ic_home_up_indicator);
        }
        fragmentTransaction.replace(getContainerViewId(), fragment, fragmentTag);
        fragmentTransaction.commitAllowingStateLoss();
        tempBlockBack = System.currentTimeMillis();
    }

    @Override
    public void popBackStack() {
        onBackPressed();
    }

    @Override
    public void popBackStack(String fragmentTag, int flags) {
        // Skipped unless resumed, because popBackStackImmediate throws IllegalStateException once
        // state has been saved.
        if (!mResumed) {
            return;
        }
        getSupportFragmentManager().popBackStackImmediate(fragmentTag, flags);
    }

    @Override
    public void setTitleText(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setTitleText(@StringRes int resourceId) {
        getSupportActionBar().setTitle(resourceId);
    }

    @Override
    public void setCurrentScreen(@Nullable String name, @Nullable String screenClass) {
        // Null or empty names are not reported to analytics.
        if (TextUtils.isEmpty(name))
            return;
        getFirebaseAnalytics().setCurrentScreen(this, name, screenClass);
    }

    @Override
    public void showProgress(Boolean enabled) {
        AppApplication.ProgressbarVisible(enabled);
    }

    public synchronized void postAction(Runnable aRunnable) {
        // Drops null runnables and any posted while finishing; the rest are handed to the
        // application-level poster.
        if (isFinishing() || aRunnable == null) {
            return;
        }
        AppApplication.postAction(aRunnable);
    }

    public synchronized void postAction(final Runnable aRunnable, long delay) {
        if (isFinishing() || aRunnable == null) {
            return;
        }
        AppApplication.postAction(aRunnable, delay);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(Boolean value, View.OnClickListener listener) {
        ActionBar actionBar = getSupportActionBar();
        // Activities without an action bar are left unchanged.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(value);
        }
    }

    @Override
    public void setHomeAsUpIndicator(@DrawableRes int res) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(res);
        }
    }

    public int getContainerViewId() {
        return R.id.fragment_container;
    }

    public int getContentViewId() {
        return android.R.id.content;
    }

    @Override
    public void onShowActionBar(ActionBar actionBar, boolean isShow, boolean isHomeUp, String title, int color) {
        // Layouts without the actionbartitle view simply skip the text update.
        TextView actionBarTitle = (TextView) findViewById(R.id.actionbartitle);

        if (isShow) {
            actionBar.setDisplayShowHomeEnabled(isHomeUp);
            if (actionBarTitle != null) {
                actionBarTitle.setText(title);
            }

            // -1 keeps the current background; any other value is treated as a color resource id.
            if (color != -1) {
                actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(color)));
            }

            actionBar.show();

        } else {
            actionBar.hide();
            actionBar.setDisplayShowHomeEnabled(false);
            if (actionBarTitle != null) {
                actionBarTitle.setText("");
            }
        }
    }

    @Override
    public void onActivityChange(Class<?> activityClass, boolean isFinish, String message, int flag) {
        // Starts activityClass with the given intent flags and then finishes this activity.
        // isFinish only chooses between a fade transition and no animation.
        Intent intent = new Intent(this, activityClass);
        if (notificationExtras != null) {
            intent.putExtra("notification_extras", notificationExtras);
        }
        intent.setFlags(flag);
        // message must be non-null; an empty string means no "message" extra is added.
        if (!message.isEmpty()) {
            intent.putExtra("message", message);
        }
        startActivity(intent);
        if (isFinish) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            overridePendingTransition(0, 0);
        }
        finish();
    }

    @Override
    public void gpsReturnedData(Location location, Action action) {
        Log.e("BaseActivity", "gpsReturnedData, action: " + action);
        // GpsTracker callback that passes the new fix on to the concierge request for the same
        // action.
        performConciergeRequest(location, action);
    }

    public void contentRequest(TripFragment.BookingsRequestListener listener, Action action) {
        DateTime dateTime = null;
        // Bookings are fetched only for trips-open or push-triggered actions when the myTrips
        // feature is actionable. The result is stored in CacheUtils.bookings before the listener
        // is told.
        if ((action == Action.ACTION_TRIPS_OPEN || action == Action.ACTION_PUSH_TRIGGERED) && UtilsApp.featureActionable(null, AppApplication.features.myTrips)) {
            // just(true).flatMap makes the API call when the stream is subscribed, and
            // mySchedulers applies ApiClient's scheduler setup.
            Observable<Bookings> bookingRx2Observable = Observable.just(true)
                .flatMap(status -> ApiClient.getApiService().getBookings())
                .compose(ApiClient.mySchedulers());
            // Kept in the composite so clearCompositeDisposable can cancel the request.
            this.addDisposable(bookingRx2Observable.subscribe(bookings -> {
                CacheUtils.bookings = bookings;
                listener.onRequestSuccess(bookings);
            }, error -> listener.onRequestFailure(error)));
            // Counts the fetch as pending, so a 9999 query reports an update in progress.
            if (this.that instanceof TravelActivity) {
                tripDataQueue(this.that, 1, "BaseActivity contentRequest");
            }
        }

        if (AppApplication.locationGPS != null)
            dateTime = new DateTime(AppApplication.locationGPS.getTime());
        // A fix is reused if it is under 2 minutes old (GPS_FIX_EXPIRY). For example, a
        // fix taken at 10:00:00 is reused until 10:02:00. With no stored location, dateTime stays
        // null and a fresh fix is requested.
        if (dateTime != null && dateTime.plus(Const.Timeout.GPS_FIX_EXPIRY).isAfterNow()) {
            Log.e("", "GPS fix still valid, run Concierge request now");
            performConciergeRequest(AppApplication.locationGPS, action);
        } else {
            Log.e("", "Get new GPS fix before Concierge request");
            // The tracker is created once and reused; its fix comes back through gpsReturnedData.
            if (gps == null) {
                gps = new GpsTracker(BaseActivity.this, true);
            }

            gps.startTrackerUpdates(action);
        }

    }

    public void performConciergeRequest(Location locObject, Action action) {
        // Builds the request body from the location and the stored travel mode; the request is
        // only sent when the tda feature is actionable.
        ConciergeCardsReqObj obj = new ConciergeCardsReqObj();
        // A null location sends the request with no coordinates.
        if (locObject == null) {
            obj.coordinates = null;
        } else {
            obj.coordinates.latitude = locObject.getLatitude();
            obj.coordinates.longitude = locObject.getLongitude();
        }
        if (PrefUtils.hasPreferences("TRAVEL_MODE")) {
            // The stored TRAVEL_MODE string must match a PreferredTransport constant name exactly,
            // because valueOf throws IllegalArgumentException otherwise.
            obj.groundTransportType = PreferredTransport.valueOf(PrefUtils.getStringPreferences("TRAVEL_MODE", null));
        }
        if (UtilsApp.featureActionable(null, AppApplication.features.tda)) {
            // Trips-open, concierge-open and push-triggered actions send the request here.
            // Foreground polling sends the same request in the else branch, and any other action
            // sends nothing.
            if (action == Action.ACTION_TRIPS_OPEN ||
                action == Action.ACTION_CONCIERGE_OPEN ||
                action == Action.ACTION_PUSH_TRIGGERED) {
                if (this.that instanceof TravelActivity) {
                    tripDataQueue(this.that, 1, "performConciergeRequest");
                }
                ConciergeUpdateRequestListener conciergeUpdateRequestListener = new ConciergeUpdateRequestListener(this, null, action);
                Observable<ConciergeCardsResponse> conciergeCardsModelObservable = Observable.just(true)
                    .flatMap(status -> ApiClient.getApiService().postConcierge(obj))
                    .compose(ApiClient.mySchedulers());
                this.addDisposable(conciergeCardsModelObservable.
                    subscribe(response -> conciergeUpdateRequestListener.onRequestSuccess(response),
                        error -> conciergeUpdateRequestListener.onRequestFailure(error)));
            } else {
                if (action == Action.ACTION_POLLING_FOREGROUND) {
                    if (this.that instanceof TravelActivity) {
                        tripDataQueue(this.that, 1, "performConciergeRequest ACTION_POLLING_FOREGROUND");
                    }
                    ConciergeUpdateRequestListener conciergeUpdateRequestListener = new ConciergeUpdateRequestListener(this, null, action);
                    Observable<ConciergeCardsResponse> conciergeCardsModelObservable = Observable.just(true)
                        .flatMap(status -> ApiClient.getApiService().postConcierge(obj))
                        .compose(ApiClient.mySchedulers());
                    this.addDisposable(conciergeCardsModelObservable.
                        subscribe(response -> conciergeUpdateRequestListener.onRequestSuccess(response),
                            error -> conciergeUpdateRequestListener.onRequestFailure(error)));
                }
            }
        }
    }

    public void fragmentPopBackStack() {
        // Pops only while resumed; otherwise mInchargeShouldPopFragment keeps its current value.
        if (mResumed) {
            getSupportFragmentManager().popBackStack();
            mInchargeShouldPopFragment = false;
        }
    }

    public boolean isVisible() {
        // Visible here means resumed, not merely started.
        return mResumed;
    }

    // Handles the logout broadcast
    protected void onHandleReceive(Context context, Intent intent) {
        // Any action other than logout is ignored. The send_request extra defaults to false when
        // absent.
        if (intent.getAction().equalsIgnoreCase("com.melmevik.Fcmtravel.ACTION_LOGOUT")) {
            UtilsApp.logOut(
                this,
                intent.getBooleanExtra("send_request", false),
                intent.getStringExtra("message"));
        }
    }

    @NonNull
    protected IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melmevik.Fcmtravel.ACTION_LOGOUT");
        return intentFilter;
    }

    private void initializeMonitor() {
        // At most one receiver is registered; a second onStart without an onStop in between leaves
        // the existing one in place.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "broadcast action is " + intent.getAction());
                    onHandleReceive(context, intent);
                }
            };
            IntentFilter intentFilter = getIntentFilter();
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    private synchronized void cleanupMonitor() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private synchronized CompositeDisposable getCompositeDisposable() {
        // A disposed composite would dispose anything added to it at once, so a fresh one replaces
        // it.
        if (compositeDisposable == null || compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
        }
        return compositeDisposable;
    }

    @Override
    public void addDisposable(Disposable disposable) {
        getCompositeDisposable().add(disposable);
    }

    public void clearCompositeDisposable() {
        // clear disposes the current subscriptions but leaves the composite usable for new ones,
        // unlike dispose.
        getCompositeDisposable().clear();
    }
}
