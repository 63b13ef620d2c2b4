/*
 * Sets up process-wide services when the application starts and holds shared state that screens
 * read and write through static fields and accessors. onCreate runs in a fixed order: analytics,
 * fonts, preference defaults, the ORMLite database, an install UUID, and the feature flags parsed
 * from a bundled JSON file. It then binds billing if enabled and loads the key store, the image
 * loaders and beacon monitoring. Cached server data (profile, bookings, concierge cards) sits in
 * static fields that callers set and other code reads, and addBooking keeps bookings ordered and
 * raises forceTripUpdate. Beacon monitoring links the registered beacons in the database to the
 * booking whose flight arrived within the last hour, and turns region enter and exit events into a
 * notification or a dialog.
 */
package com.melmevik.Serko;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.ArrayRes;
import androidx.annotation.StringRes;
import androidx.multidex.MultiDexApplication;

import com.android.vending.billing.IInAppBillingService;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.SubscriptionActivity;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Bookings;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.ConciergeCardTypes;
import com.melmevik.Serko.api.enums.NotificationTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.features.FeaturesBase;
import com.melmevik.Serko.api.responses.ConciergeCardsResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.BillingRunnable;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.Fonts;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.database.DatabaseHelper;
import com.melmevik.Serko.database.model.DbBeacons;
import com.melmevik.Serko.dialogs.IndicatorDialog;
import com.melmevik.Serko.util.PrefUtils;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Static fields are shared by the whole process and are read or written from screens without
 * locking; only the beacon start and stop paths synchronize, on this instance.
 */
public class AppApplication extends MultiDexApplication {
    /**
     * Set in the constructor, so every static accessor below reaches the single running
     * application object; volatile makes the assignment visible to other threads.
     */
    private static volatile AppApplication INSTANCE;
    public final static Fonts fonts = new Fonts();

    public static boolean offersNotification = false;

    /**
     * Raised by addBooking so a trip list can tell it must reload; the other two flags are public
     * switches of the same kind.
     */
    public static boolean forceTripUpdate = false;
    public static boolean forceBookingUpdate = false;
    public static boolean forceProfileUpdate = false;

    public static Location locationGPS = null;

    public static boolean isPremiumSubscriber = false;

    public static ServiceConnection serviceConn;

    public static Context alarmAppContext = null;

    public static PullToRefreshLayout mPullToRefreshLayout;

    public static IInAppBillingService billingService;

    public static ConciergeCardTypes currentCardType;
    public static int currentCardPosition;

    public static FeaturesBase features = null;

    private static List<ConciergeCard> cards;

    public static boolean userIsBookingTrip = false;
    public static IndicatorDialog progressbar;

    private static FirebaseAnalytics firebaseAnalytics;

    public static KeyStore keyStore;

    /**
     * Cached booking list; null until setBookingsResponse or addBooking stores one.
     */
    private static Bookings bookings;

    public static boolean preferSOLHomePage = false;

    private static Profile profile;
    private static Profile inchargeProfile;

    private static ConciergeCardsResponse conciergeCardsResponse;

    private Picasso serkoPicasso;

    private static DatabaseHelper dbHelper;

    private static AlertDialog networkAlert;

    private BeaconManager mBeaconManager;
    private Region mBeaconRegion;
    private boolean mBeaconMonitoring = false;
    /**
     * Regions currently passed to startMonitoring, kept so they can be stopped before a new set
     * replaces them.
     */
    private List<Region> mMonitoringRegions = new ArrayList<>();
    /**
     * Last arrival booking for which an enter event was handled, compared by its current arrival
     * flight so the alert is not repeated; mOutRangeBooking does the same for exit events.
     */
    private Booking mInRangeBooking;
    private Booking mOutRangeBooking;
    /**
     * Background scanning runs for 5,000 ms, then waits 10,000 ms before the next scan.
     */
    private static final long DEFAULT_SCAN_PERIOD = 5 * 1000;
    private static final long DEFAULT_WAIT_PERIOD = 10 * 1000;

    public AppApplication() {
        INSTANCE = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        }
        // The asset manager is handed over before any screen appears, so fonts can be loaded from
        // assets later.
        fonts.setAssets(getAssets());
        // LOCK_SCREEN_TIMEOUT is 30 minutes. It is written only while the stored value is 0 or
        // missing, so a user-chosen timeout is kept; the stored lock time is reset at the same
        // point.
        if (PrefUtils.getLongPreferences("LOCK_SCREEN_TIMEOUT", 0) == 0) {
            PrefUtils.putPreferences("LOCK_SCREEN_TIMEOUT", Long.valueOf(Const.Timeout.LOCK_SCREEN_TIMEOUT));
            UtilsApp.setTimeLockinSharedPref(getAppContext(), 0L);
        }
        //init database
        setDatabase();
        // A random UUID is generated once and kept in preferences, so the same identifier is read
        // on later launches.
        if (TextUtils.isEmpty(PrefUtils.getUUID())) {
            PrefUtils.saveUUID(UUID.randomUUID().toString());
        }
        // Must run before the paywall check below, which reads features.global.
        setFeatures();

        //start billing service
        if (features.global.hasPaywall) {
            setUpBillingServiceConn();
        }

        // try-with-resources closes the raw resource stream whether loading succeeds or not; any
        // failure is only printed, and startup continues.
        try (InputStream in = getResources().openRawResource(R.raw.serko_cert)) {
            // load the bundled BKS key store from the raw resource
            keyStore = KeyStore.getInstance("BKS");
            keyStore.load(in, getString(R.string.storepass).toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        initializePicasso();
        // Comes after setDatabase, because deciding whether to start monitoring reads the beacon
        // table.
        setupBeaconManager();
    }

    /**
     * we use our own instance of okhttp client for the Picasso because we need to add custom
     * HTTP interceptors. We need to add the 'Authorization' header to the request so that
     * the Bearer token is used
     */
    private void initializePicasso() {
        // Responses for the authenticated loader are cached in an "http-cache" folder under the
        // app cache directory, capped at 10 * 1024 * 1024 = 10,485,760 bytes.
        File cacheDir = new File(getAppContext().getCacheDir().getAbsolutePath(), "http-cache");
        Cache cache = new Cache(cacheDir, 10 * 1024 * 1024);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // The token is read on every request rather than once, so a refreshed or
                    // cleared token takes effect without rebuilding the client; with no token the
                    // header is "Bearer " followed by nothing.
                    Token token = PrefUtils.getToken();
                    String accessToken = "";
                    if (token != null) {
                        accessToken = token.getAccessToken();
                    }
                    Request newRequest = chain.request().newBuilder()
                            .addHeader("Authorization", "Bearer " + accessToken)
                            .build();
                    return chain.proceed(newRequest);
                }).cache(cache).build();
        // This loader is reachable only through getSerkoPicasso; code using the global Picasso
        // singleton gets the plain loader below, which adds no Authorization header.
        serkoPicasso = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(client))
                .build();
        serkoPicasso.setLoggingEnabled(true);
        Picasso fcmPicasso = new Picasso.Builder(this)
                .build();
        fcmPicasso.setLoggingEnabled(true);
        // Picasso lets the singleton be set only once per process and throws IllegalStateException
        // otherwise, so a second attempt is ignored.
        try {
            Picasso.setSingletonInstance(fcmPicasso);
        } catch (IllegalStateException e) {
            // Ignored
        }
    }

    /**
     * Returns null only if called before the application object is constructed.
     */
    public static AppApplication getInstance() {
        return INSTANCE;
    }

    /**
     * Base context of the application; the static helpers use it so they need no context from the
     * caller.
     */
    public static Context getAppContext() {
        return getInstance().getBaseContext();
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    /**
     * Unchecked cast: the caller's target type decides T, and a mismatch surfaces as a
     * ClassCastException at the assignment.
     */
    public static <T> T getService(String serviceName) {
        return (T) getInstance().getSystemService(serviceName);
    }

    public static String[] getStringArrayResource(@ArrayRes int arrayResource) {
        return getInstance().getResources().getStringArray(arrayResource);
    }

    public static String getStringResource(@StringRes int stringResource) {
        return getInstance().getString(stringResource);
    }

    public static String getStringResource(@StringRes int stringResource, Object... args) {
        return getInstance().getString(stringResource, args);
    }

    public static CharSequence getTextResource(@StringRes int stringResource) {
        return getInstance().getText(stringResource);
    }

    public static Picasso getSerkoPicasso() {
        return getInstance().serkoPicasso;
    }

    public static void forceLogout() {
        UtilsApp.sendLogout(getAppContext(), false, null);
    }

    /**
     * A new Handler bound to the main looper is created on each call, so the runnable always runs
     * on the UI thread, after the current message finishes.
     */
    public static void postAction(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * delay is in milliseconds and is unboxed, so it must not be null.
     */
    public static void postAction(Runnable runnable, Long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delay);
    }

    /**
     * Reads the bundled features.json and maps it with Jackson onto FeaturesBase; on a parse
     * error, features keeps its previous value, which is null at startup.
     */
    private void setFeatures() {
        ObjectMapper mapper = new ObjectMapper();
        String json = UtilsApp.loadLocalJsonFile(getAppContext(), "features.json");
        try {
            // parse json string
            features = mapper.readValue(json, FeaturesBase.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asking for the writable database here opens it and runs any create or upgrade steps at
     * startup instead of on the first query.
     */
    private void setDatabase() {
        dbHelper = OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);
        if (dbHelper != null)
            dbHelper.getWritableDatabase();
    }

    public static DatabaseHelper getDatabaseHelper() {
        return dbHelper;
    }

    public static Profile getProfile() {
        return profile;
    }

    public static void setProfile(Profile profile) {
        AppApplication.profile = profile;
    }

    public static Profile getInchargeProfile() {
        return inchargeProfile;
    }

    public static void setInchargeProfile(Profile inchargeProfile) {
        AppApplication.inchargeProfile = inchargeProfile;
    }

    public static ConciergeCardsResponse getConciergeCardsResponse() {
        return conciergeCardsResponse;
    }

    /**
     * cards mirrors the response's list, so both are replaced together and getCards stays in step.
     */
    public static void setConciergeCardsResponse(ConciergeCardsResponse value) {
        conciergeCardsResponse = value;
        if (conciergeCardsResponse != null) {
            cards = conciergeCardsResponse.cards;
        } else {
            cards = null;
        }
    }

    public static void setBookingsResponse(Bookings value) {
        bookings = value;
    }

    /**
     * With refresh true, the stored value is returned as is, even when null; otherwise a null
     * store yields a fresh empty Bookings that is not kept, so additions to it are not stored.
     */
    public static Bookings getBookings(boolean refresh) {
        if(refresh) {
            return bookings;
        }

        if(bookings!=null){
            return bookings;
        }

        return new Bookings();
    }

    /**
     * Inserts so the list stays in ascending order of the first segment's timelineSortbyUtc; the
     * new booking and every stored one must have at least one segment.
     */
    public static void addBooking(Booking booking) {
        if(bookings==null){
            bookings = new Bookings();
        }

        int addPosition=0;

        //find the position that keeps bookings sorted
        if(!bookings.isEmpty()) {
            // Keys are compared as strings without case. With stored keys "A", "B", "D" and a new
            // key "B", the first two compare <= 0 and the third is greater and stops the loop, so
            // addPosition is 2 and the new booking lands after the existing "B".
            String travelDate = booking.segments.get(0).timelineSortbyUtc;
            for (Booking currentBooking : bookings.bookings) {
                if (currentBooking.segments.get(0).timelineSortbyUtc.compareToIgnoreCase(travelDate) <= 0)
                    addPosition++;
                else
                    break;
            }
        }

        bookings.bookings.add(addPosition, booking);
        forceTripUpdate = true;
    }

    /**
     * Returns a new empty list when no response is stored, so callers can iterate without a null
     * check.
     */
    public static List<ConciergeCard> getCards() {
        if (cards == null) {
            return new ArrayList<>();
        }
        return cards;
    }

    /**
     * Does nothing when no dialog is registered, and skips both show and dismiss once the dialog's
     * activity is finishing.
     */
    public static void ProgressbarVisible(boolean visible) {
        if(progressbar==null)
            return;
        if(progressbar.getActivity().isFinishing())
            return;


        if (visible) {
            progressbar.show();
        } else {
            progressbar.dismiss();
        }
    }

    public static AlertDialog getNetworkAlert() {
        return networkAlert;
    }

    public static void setNetworkAlert(AlertDialog networkAlert) {
        AppApplication.networkAlert = networkAlert;
    }

    /**
     * Binds to the Play Store billing service with BIND_AUTO_CREATE; the connection object is kept
     * in serviceConn.
     */
    public static void setUpBillingServiceConn() {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.v("", "mServiceConn is disconnected");
                // Cleared so callers see null while the service is gone.
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                Log.v("", "mServiceConn is connected!");
                billingService = IInAppBillingService.Stub.asInterface(service);
                // A purchase lookup for the given SKU runs only when billing is supported; run()
                // is called directly, so it executes on the thread that delivers the connection
                // callback, which for a bound service is the main thread.
                if (SubscriptionActivity.checkIfSupported(getAppContext(), billingService, null)) {
                    BillingRunnable billingRunnable = new BillingRunnable();
                    billingRunnable.action = Action.ACTION_BILLING_FIND_PURCHASE;
                    billingRunnable.sku = "premium_subscription_4";
                    billingRunnable.run();
                }
            }
        };

        // The package is set explicitly so the intent resolves only to the Play Store app; newer
        // Android versions reject an implicit service intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getAppContext().bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
    }

    public static KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Uses the profile's own label when one is set, and otherwise the default string resource.
     */
    public static String getCostCentreLabel(Context context) {
        if (profile == null || UtilsText.isEmpty(profile.costCentreLabel)) {
            return context.getString(R.string.book_trip_cost_centre);
        }
        return profile.costCentreLabel;
    }

    public BeaconManager getBeaconManager() { return mBeaconManager; }

    public Region getBeaconRegion() { return mBeaconRegion; }

    /**
     * The ranging region matches every beacon with the configured proximity UUID, since major and
     * minor are left null. Monitoring starts only when the BAG_LOCATION_TRACKING preference is on
     * (default true) and at least one registered beacon is active.
     */
    private void setupBeaconManager() {
        final String identifier = getString(R.string.serko_beacon_identifier);
        String uuid = getString(R.string.estimote_proximity_uuid);
        boolean trackingOn = UtilsApp.getPrefs(getApplicationContext()).getBoolean("BAG_LOCATION_TRACKING", true);
        mBeaconRegion = new Region(identifier, UUID.fromString(uuid), null, null);
        mBeaconManager = new BeaconManager(getApplicationContext());
        mBeaconManager.setBackgroundScanPeriod(DEFAULT_SCAN_PERIOD, DEFAULT_WAIT_PERIOD);
        if (trackingOn && isExistenceActive()) {
            startBeaconMonitoring();
        }
    }

    public boolean isBeaconMonitoring() { return mBeaconMonitoring; }

    /**
     * Returns false for a null or empty beacon list, including when the query failed.
     */
    public boolean isExistenceActive() {
        List<DbBeacons> beacons = getRegisterBeacons();
        if (!UtilsApp.isListEmpty(beacons)) {
            for (DbBeacons beacon : beacons) {
                if (beacon.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The flag makes repeated calls a no-op until stopBeaconMonitoring clears it; it is set before
     * connecting, so a second call made while the connection is pending also returns early.
     */
    public synchronized void startBeaconMonitoring() {
        if (mBeaconMonitoring) {
            return;
        }
        mBeaconMonitoring = true;
        mBeaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                // Ranging and region monitoring can only begin once the service is connected.
                mBeaconManager.startRanging(mBeaconRegion);
                // Reads the registered beacons at the moment the service is ready and gives each
                // its own monitored region.
                setBeaconsMonitoring(getRegisterBeacons());
            }
        });
        mBeaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {

            @Override
            public void onEnteredRegion(Region region, List<Beacon> list) {
                // Events are ignored unless some flight landed within the last hour.
                final Booking arrivalBooking = getCurrentArrivalBooking();
                if (arrivalBooking == null) {
                    return;
                }
                // Each arrival flight raises at most one enter alert. mInRangeBooking is updated
                // before the beacon lookup, so a region that matches no registered beacon still
                // uses up that flight's enter alert.
                if (mInRangeBooking != null && arrivalBooking.currentArrivalFlight.equals(mInRangeBooking.currentArrivalFlight)) {
                    return;
                }
                mInRangeBooking = arrivalBooking;
                List<DbBeacons> beacons = getRegisterBeacons();
                if (beacons != null && beacons.size() > 0) {
                    DbBeacons target = null;
                    for (DbBeacons beacon : beacons) {
                        // Matching compares, without case, each beacon's key with the key
                        // DbBeacons derives from the region; the first match wins.
                        if (beacon.getKey().equalsIgnoreCase((DbBeacons.getBeaconKey(region)))) {
                            target = beacon;
                            break;
                        }
                    }
                    if (target != null) {
                        showNotification(true, target);
                    }
                }
            }

            @Override
            public void onExitedRegion(Region region) {
                final Booking arrivalBooking = getCurrentArrivalBooking();
                if (arrivalBooking == null) {
                    return;
                }
                // Same rule as entry, tracked separately, so one flight can produce one enter
                // alert and one exit alert.
                if (mOutRangeBooking != null && arrivalBooking.currentArrivalFlight.equals(mOutRangeBooking.currentArrivalFlight)) {
                    return;
                }
                mOutRangeBooking = arrivalBooking;
                List<DbBeacons> beacons = getRegisterBeacons();
                if (beacons != null && beacons.size() > 0) {
                    DbBeacons target = null;
                    for (DbBeacons beacon : beacons) {
                        if (beacon.getKey().equalsIgnoreCase((DbBeacons.getBeaconKey(region)))) {
                            target = beacon;
                            break;
                        }
                    }
                    if (target != null) {
                        showNotification(false, target);
                    }
                }
            }
        });
    }

    /**
     * Synchronizes on this instance, the same lock that startBeaconMonitoring holds, so a start
     * and a stop cannot interleave. mMonitoringRegions is left filled here; setBeaconsMonitoring
     * clears it when monitoring resumes.
     */
    public void stopBeaconMonitoring() {
        synchronized (this) {
            if (!mBeaconMonitoring) {
                return;
            }
            mBeaconMonitoring = false;
            if (mBeaconManager != null) {
                for (Region region : mMonitoringRegions) {
                    mBeaconManager.stopMonitoring(region);
                }
                mBeaconManager.disconnect();
            }
        }
    }

    /**
     * Every old region is stopped and forgotten before new ones are added, so a beacon removed
     * from the table is no longer watched. Each region is keyed by the beacon's UUID, major and
     * minor, and a malformed UUID string makes UUID.fromString throw. mBeaconManager must already
     * be set by setupBeaconManager.
     */
    public void setBeaconsMonitoring(List<DbBeacons> beacons) {
        for (Region region : mMonitoringRegions) {
            mBeaconManager.stopMonitoring(region);
        }
        mMonitoringRegions.clear();
        if (beacons != null) {
            for (DbBeacons beacon : beacons) {
                Region region = new Region(
                        getString(R.string.bag_identifier, beacon.getMajor(), beacon.getMinor()),
                        UUID.fromString(beacon.getUuid()),
                        beacon.getMajor(),
                        beacon.getMinor());
                mBeaconManager.startMonitoring(region);
                mMonitoringRegions.add(region);
            }
        }
    }

    /**
     * Works like setBeaconsMonitoring, but a registered beacon gets a region only when it also
     * appears in the given list, using that beacon's proximity UUID; the inner break keeps it to
     * one region per registered beacon.
     */
    private void refreshBeaconMonitoring(List<Beacon> beacons) {
        for (Region region : mMonitoringRegions) {
            mBeaconManager.stopMonitoring(region);
        }
        mMonitoringRegions.clear();
        List<DbBeacons> dbBeacons = getRegisterBeacons();
        if (dbBeacons != null && dbBeacons.size() > 0) {
            for (DbBeacons dbBeacon : dbBeacons) {
                for (Beacon beacon : beacons) {
                    if (dbBeacon.getKey().equalsIgnoreCase((DbBeacons.getBeaconKey(beacon)))) {
                        Region region = new Region(
                                getString(R.string.bag_identifier, beacon.getMajor(), beacon.getMinor()),
                                beacon.getProximityUUID(),
                                beacon.getMajor(),
                                beacon.getMinor());
                        mBeaconManager.startMonitoring(region);
                        mMonitoringRegions.add(region);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The BAG_LOCATION_ALERT preference (default true) silences both the notification and the
     * dialog.
     */
    private void showNotification(boolean findBaggage, DbBeacons beacon) {
        boolean alertOn = PrefUtils.getBooleanPreferences("BAG_LOCATION_ALERT", true);
        if (!alertOn) {
            return;
        }
        String msg;
        if (findBaggage) {
            msg = getString(R.string.bag_enter_region, beacon.getName());
        } else {
            msg = getString(R.string.bag_leave_region, beacon.getName());
        }
        // With no activity counted, the message goes out as a system notification whose bundle
        // carries launch_action ACTION_OPEN_SOL and data as a one-element bracketed list holding
        // the local notification type; otherwise it appears as a dialog on the current activity.
        if (BaseActivity.getActivityCount() == 0) {
            final Bundle data = new Bundle();
            data.putSerializable("launch_action", Action.ACTION_OPEN_SOL);
            data.putString("data", "[" + NotificationTypes.Local.getStringValue() + "]");
            data.putString("message", msg);
            UtilsApp.appCreateNotification(this, data);
        } else {
            UtilsApp.buildAlertDialog(BaseActivity.getCurrentActivity(), "", msg)
                    .setNegativeButton(R.string.alert_ok, new CancelDialogClickListener()).show();
        }
    }

    /**
     * Returns null, not an empty list, when the query throws; callers check for both.
     */
    private List<DbBeacons> getRegisterBeacons() {
        List<DbBeacons> beacons = null;
        try {
            beacons = getDatabaseHelper().getBeaconsDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return beacons;
    }

    /**
     * Scans bookings, their air segments and their flights in stored order, and returns the first
     * flight whose UTC arrival lies within the past hour, both ends inclusive. For a flight
     * arriving at time T, now = T + 1,800,000 ms matches, while T + 61 minutes is past T +
     * 3,600,000 and does not.
     */
    private Booking getCurrentArrivalBooking() {
        long now = DateTime.now().getMillis();
        if (bookings != null && bookings.bookings.size() > 0) {
            for (Booking booking : bookings.bookings) {
                for (Segment segment : booking.segments) {
                    if (segment.type == SegmentTypes.Air) {
                        SegmentAir air = (SegmentAir) segment;
                        for (Flight flight : air.flights) {
                            Long utcMillis = flight.arrive.getUtcDateTime().getMillis();
                            if (now >= utcMillis && now <= utcMillis + DateTimeConstants.MILLIS_PER_HOUR) {
                                // The flight is set on the object returned by clone, not on the
                                // stored booking.
                                Booking bookingCopy = (Booking) booking.clone();
                                bookingCopy.currentArrivalFlight = flight;
                                return bookingCopy;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

}
