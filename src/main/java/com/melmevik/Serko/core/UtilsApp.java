/*
 * Static helpers shared across the app: Joda date formatters, API and image URL building, local
 * broadcasts, logout and profile refresh, AlarmManager scheduling for AlarmBroadcastReceiver, push
 * notifications, cost and time formatting, dialogs, and network error handling. Logout and profile
 * refresh run as RxJava subscriptions registered on the calling BaseActivity through
 * addDisposable, so that activity can dispose them. Several methods read or reset static state
 * held on AppApplication, CacheUtils and PrefUtils, such as the profile, card position, network
 * alert and progress bar. manageAlarm enables AlarmBroadcastReceiver whenever it schedules a
 * future alarm; logOut and past-dated alarms disable it again. Methods that cast their Context to
 * Activity, BaseActivity or AppCompatActivity throw ClassCastException for any other context.
 */
package com.melmevik.Serko.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.DialogActivity;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.activities.SubscriptionActivity;
import com.melmevik.Serko.api.Address;
import com.melmevik.Serko.api.Amount;
import com.melmevik.Serko.api.ErrorHandler;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.ImageUrl;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentCar;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.SegmentTransfer;
import com.melmevik.Serko.api.Time;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.api.enums.NotificationTypes;
import com.melmevik.Serko.api.enums.QBErrorTypes;
import com.melmevik.Serko.api.features.IsFeatureAndPaywalled;
import com.melmevik.Serko.api.responses.ErrorResponse;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.clicklisteners.DismissDialogClickListener;
import com.melmevik.Serko.fragments.main.TripFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.ProfileRequestListener;
import com.melmevik.Serko.network.PutListener;
import com.melmevik.Serko.receivers.AlarmBroadcastReceiver;
import com.melmevik.Serko.receivers.InchargeWidgetProvider;
import com.melmevik.Serko.services.AlarmService;
import com.melmevik.Serko.services.GpsTracker;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.util.PrefUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.jasypt.util.password.StrongPasswordEncryptor;
import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.UnknownHttpStatusCodeException;
import org.springframework.web.util.UriTemplate;

import retrofit2.HttpException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * All members are static, and the class is used only through them. Its only state is the view-id
 * counter and the public, non-final formatter fields, so reassigning a formatter changes output
 * for every caller.
 */
public class UtilsApp {

    /**
     * Counter behind generateViewId. It starts at 1, so the first id returned is 1 and the value 0
     * is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Joda patterns: 'h' is the 1 to 12 hour, 'aa' the AM/PM text, 'EEEE' the full day name and
     * 'Y' the year of era. Apart from dtfZZ, none of these formatters sets a locale, so day and
     * month names follow the device default locale.
     */
    public static DateTimeFormatter dtfDateTime = DateTimeFormat.forPattern("h:mm aa, EEEE dd MMMM Y");
    /**
     * Same fields as dtfDateTime, but with the short day name and a line break after the comma.
     * shareItinerary uses it to lay out the email body.
     */
    public static DateTimeFormatter dtfDateTimeShare = DateTimeFormat.forPattern("h:mm aa,\nEEE dd MMMM Y");

    public static DateTimeFormatter dtfDate = DateTimeFormat.forPattern("EEEE dd MMMM Y");
    public static DateTimeFormatter dtfDateShorter = DateTimeFormat.forPattern("EEE dd MMMM Y");
    public static DateTimeFormatter dtfDateCompressed = DateTimeFormat.forPattern("EEE dd MMM Y");
    public static DateTimeFormatter dtfDateWeather = DateTimeFormat.forPattern("EEE dd");
    public static DateTimeFormatter dtfDateShort = DateTimeFormat.forPattern("EEE MMM dd");
    public static DateTimeFormatter dtfDateSimple = DateTimeFormat.forPattern("d MMM");
    public static DateTimeFormatter dtfDateHome = DateTimeFormat.forPattern("d MMMM");

    public static DateTimeFormatter dtfMonth = DateTimeFormat.forPattern("MMMM");
    public static DateTimeFormatter dtfYear = DateTimeFormat.forPattern("Y");
    public static DateTimeFormatter dtfTimeAmPm = DateTimeFormat.forPattern("h:mm aa");
    /**
     * dtfTime and dtfAmPm print the two halves that buildTimeSpan joins and styles separately.
     */
    public static DateTimeFormatter dtfTime = DateTimeFormat.forPattern("h:mm");
    public static DateTimeFormatter dtfAmPm = DateTimeFormat.forPattern("aa");
    /**
     * Full ISO-8601 output, with milliseconds and the zone offset of the printed instant.
     */
    public static DateTimeFormatter dtfISO = ISODateTimeFormat.dateTime();
    public static DateTimeFormatter dtfDateAlt = DateTimeFormat.forPattern("dd MMMM Y");
    public static DateTimeFormatter dtfDateExpense = DateTimeFormat.forPattern("dd MMM Y");
    public static DateTimeFormatter dtfDateDialog = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * The trailing 'Z' is quoted, so it is a literal character rather than an offset. The fields
     * are printed in the instant's own zone and are not converted to UTC first. The locale is
     * fixed to English.
     */
    public static DateTimeFormatter dtfZZ = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withLocale(Locale.ENGLISH);
    /**
     * An unquoted single Z prints the offset without a colon (for example +1000), after a space.
     */
    public static DateTimeFormatter dtfLocalTimeZone = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss Z");
    public static DateTimeFormatter dtfDateShortQB = DateTimeFormat.forPattern("EEE dd MMM");
    /**
     * No space separates the minutes from the AM/PM marker, so the output reads like 7:30PM
     * followed by the date.
     */
    public static DateTimeFormatter dtfDateFlight = DateTimeFormat.forPattern("h:mmaa EEE dd MMM Y");

    /**
     * Passes a null override, so the base from ApiClient.baseUrl() is used.
     */
    public static String url(String relativeUrl) {
        return url(relativeUrl, null);
    }

    /**
     * Plain string concatenation, with no slash handling. A base of "b/" and a relative "x" give
     * "b/x", while "b" and "x" give "bx". A null relative path returns null, not the bare base.
     */
    public static String url(String relativeUrl, String overrideBaseUrl) {
        if (relativeUrl == null) return relativeUrl;
        String baseUrl;
        if (overrideBaseUrl == null) {
            baseUrl = ApiClient.baseUrl();
        } else {
            baseUrl = overrideBaseUrl;
        }
        return baseUrl + relativeUrl;
    }

    /**
     * Delivered only through LocalBroadcastManager, so only receivers registered with it inside
     * this process see the intent. A null args bundle sends the action with no extras.
     */
    public static void sendLocalBroadcast(Context context, String action, Bundle args) {
        Intent intent = new Intent(action);
        if (args != null) {
            intent.putExtras(args);
        }
        sendLocalBroadcast(context, intent);
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The keys "send_request" and "message" and this action string form the contract with whatever
     * local receiver listens for logout.
     */
    public static void sendLogout(Context context, boolean sendRefreshTokenRequest, String message) {
        Bundle args = new Bundle();
        args.putBoolean("send_request", sendRefreshTokenRequest);
        args.putString("message", message);
        sendLocalBroadcast(context, "com.melmevik.Fcmtravel.ACTION_LOGOUT", args);
    }

    /**
     * With sendDeleteRequest true, the context must be an Activity (and a BaseActivity on the REST
     * path), and local data is not reset here. The token-delete path runs asynchronously instead.
     * With it false, local data and the token are cleared at once and MainActivity is restarted in
     * a fresh task. Alarms, notifications and card state are cleared in both cases.
     */
    public static void logOut(final Context context, boolean sendDeleteRequest, final String message) {

        //check if alarms are running and cancel them -> otherwise these receivers start again after phone restart
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        // Request codes PENDING_INTENT_ALARM_RECEIVE and PENDING_INTENT_ALARM_DUE_LEAVE must match
        // the ones passed to manageAlarm. PendingIntent matching ignores extras, so this bare intent
        // still finds those alarms and cancels them.
        PendingIntent pDlIntent = PendingIntent.getBroadcast(context, Const.Keys.PENDING_INTENT_ALARM_RECEIVE,
                intent, 0);
        PendingIntent pCompleteIntent = PendingIntent.getBroadcast(context, Const.Keys.PENDING_INTENT_ALARM_DUE_LEAVE,
                intent, 0);
        // Both the scheduled alarm and the PendingIntent itself are cancelled, so the system no
        // longer holds either.
        am.cancel(pDlIntent);
        am.cancel(pCompleteIntent);
        pDlIntent.cancel();
        pCompleteIntent.cancel();
        // Disabling the receiver component stops it from getting broadcasts. manageAlarm turns it
        // back on when a future alarm is scheduled.
        UtilsApp.updateBootReceiverStatus(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

        // Removes every notification this app has posted, including the push notification shown
        // under NOTIFICATION_PUSH.
        NotificationManagerCompat.from(context).cancelAll();
        //reset card stack back to start
        AppApplication.currentCardPosition = 0;
        // The null card type goes together with position 0, so the stack rebuilds from its first
        // card.
        AppApplication.currentCardType = null;

        //clear server token from device
        if (sendDeleteRequest) {

            // The progress bar is shown while the token is being removed. Nothing in this method
            // hides it again.
            AppApplication.ProgressbarVisible(true);

            // Throws ClassCastException if a non-Activity context reaches this branch.
            final Activity activity = (Activity) context;

            // checkPlayServices may show a resolution dialog and return false. In that case the
            // token is deleted through the REST endpoint instead of the FCM path.
            if (checkPlayServices(activity)) {
                //unregister the device token
                UtilsFCM.unregisterDeviceToken(activity);

            } else {

                // The listener is tagged ACTION_LOGOUT and receives the REST result on both
                // success and failure.
                final PutListener deleteTokenListener = new PutListener(activity, Action.ACTION_LOGOUT, false);
                // Starting from just(true) and calling the API inside flatMap delays the
                // deleteToken request until subscription. compose then applies the schedulers that
                // ApiClient supplies.
                Disposable subscription = Observable.just(true)
                        .flatMap(new Function<Boolean, Observable<StatusResponse>>() {
                            @Override
                            public Observable<StatusResponse> apply(Boolean res) {
                                return ApiClient.getApiService()
                                        .deleteToken();
                            }
                        })
                        .compose(ApiClient.mySchedulers())
                        // handle the results
                        .subscribe(new Consumer<StatusResponse>() {
                            @Override
                            public void accept(StatusResponse clientUser) {
                                deleteTokenListener.onRequestSuccess(clientUser);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error) {
                                deleteTokenListener.onRequestFailure(error);
                            }
                        });
                ((BaseActivity) context).addDisposable(subscription);
            }

        } else {

            // Caches and preferences are cleared before the token is nulled and MainActivity
            // starts, so the new screen finds no stale profile or bookings.
            UtilsApp.resetLocalData(context);
            PrefUtils.saveToken(null);

            Intent intent2 = new Intent(context, MainActivity.class);
            // CLEAR_TASK removes every existing activity in the task, so Back cannot return to
            // logged-in screens. NEW_TASK is required because the context need not be an Activity.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent2.putExtra("message", message);
            context.startActivity(intent2);
            // The fade transition and finish() apply only when the caller is an Activity. Other
            // contexts just launch MainActivity.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.fade_in,
                        R.anim.fade_out);
                ((Activity) context).finish();
            }
        }

        // Logged in both branches, so on the token-delete path it is sent before the async request
        // has finished.
        UtilsApp.trackGAEvent("Authentication", "Logged_Out", "");
    }

    public static String buildImageUrl(ImageUrl imageUrl) {
        if (imageUrl == null) return "";
        StringBuilder result = new StringBuilder();
        if (imageUrl.https) {
            result.append("https:");
        } else if (imageUrl.http) {
            result.append("http:");
        } else {
            return "";
        }
        if (!imageUrl.domain.startsWith("//")) {
            result.append("//");
        }
        result.append(imageUrl.domain);
        if (imageUrl.imageName4X != null) {
            result.append(imageUrl.imageName4X);
        } else if (imageUrl.imageName2X != null) {
            result.append(imageUrl.imageName2X);
        } else if (imageUrl.imageName1X != null) {
            result.append(imageUrl.imageName1X);
        } else {
            UtilsApp.trackGAEvent("Error", "Image_Path_Unspecified", imageUrl.domain);
            return "";
        }
        return result.toString();
    }

    /**
     * Returns a color resource id, not a resolved color. Matching is exact and case-sensitive.
     * "Confirmed" and "Ticketed" map to status_1, "Pending" to status_2, "Cancelled" and
     * "Rejected" to status_3. Null or any other text gives status_0.
     */
    public static int getStatusColor(String statusText) {
        int statusColor = R.color.status_0;
        if (statusText == null) return statusColor;

        if (statusText.equals("Confirmed") || statusText.equals("Ticketed")) {
            statusColor = R.color.status_1;
        } else if (statusText.equals("Pending")) {
            statusColor = R.color.status_2;
        } else if (statusText.equals("Cancelled") || statusText.equals("Rejected")) {
            statusColor = R.color.status_3;
        }

        return statusColor;
    }

    /**
     * Reads the keys "always_expired", "action", "old_password" and "login_type" from args. A
     * missing boolean reads as false, and missing objects read as null.
     */
    public static void updateProfile(Activity activity, Bundle args) {
        updateProfile(activity, args.getBoolean("always_expired"),
                (Action) args.getSerializable("action"), args.getString("old_password"),
                (LoginType) args.getSerializable("login_type"));
    }

    public static void updateProfile(Activity activity, boolean alwaysExpired, Action action, String oldPassword,
            LoginType loginType) {
        updateProfile(activity, alwaysExpired, action, oldPassword, loginType, null, null);
    }

    public static void updateProfile(Activity activity, boolean alwaysExpired, Action action, String oldPassword,
            LoginType loginType, PullToRefreshLayout pullRefreshLayout) {
        updateProfile(activity, alwaysExpired, action, oldPassword, loginType, pullRefreshLayout, null);
    }

    /**
     * Fetches the incharge or travel profile on the ApiClient schedulers and stores it in
     * CacheUtils. It then notifies the ProfileRequestListener and, on success only, the bookings
     * listener. The activity must be a BaseActivity so the subscription can be registered for
     * disposal.
     */
    public static void updateProfile(Activity activity, boolean alwaysExpired, Action action, String oldPassword,
            final LoginType loginType, PullToRefreshLayout pullRefreshLayout, final TripFragment.BookingsRequestListener bookingsRequestListener) {

        // The force flag is cleared as soon as a refresh starts, whether or not the request later
        // succeeds.
        if (AppApplication.forceProfileUpdate) {
            AppApplication.forceProfileUpdate = false;
        }

        // The listener gets the pull-to-refresh layout, so it can end the refresh animation when
        // the result arrives.
        final ProfileRequestListener profileRequestListener = new ProfileRequestListener(activity, action, oldPassword, loginType, null, pullRefreshLayout);

        Disposable subscription = Observable.just(true)
                .flatMap(new Function<Boolean, Observable<Profile>>() {
                    @Override
                    public Observable<Profile> apply(Boolean res) {
                        // Only LoginType.Incharge uses the incharge endpoint. Every other value,
                        // null included, fetches the travel profile.
                        if (loginType == LoginType.Incharge) {
                            return ApiClient.getApiService()
                                    .getInchargeProfile();
                        } else {
                            return ApiClient.getApiService()
                                    .getTravelProfile();
                        }
                    }
                })
                .compose(ApiClient.mySchedulers())
                // handle the results
                .subscribe(new Consumer<Profile>() {
                    @Override
                    public void accept(Profile profile) {
                        // The cache is written before the listener runs, so the listener and the
                        // bookings view already read the new profile.
                        if (loginType == LoginType.Incharge) {
                            CacheUtils.inchargeProfile = profile;
                        } else {
                            CacheUtils.travelProfile = profile;
                        }

                        profileRequestListener.onRequestSuccess(profile);

                        // The bookings view is refreshed only after a successful profile load.
                        if (bookingsRequestListener != null) {
                            bookingsRequestListener.updateFragmentView();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        // On failure the cached profiles keep their previous values.
                        profileRequestListener.onRequestFailure(error);
                    }
                });
        ((BaseActivity) activity).addDisposable(subscription);
    }

    /**
     * tokenView must be attached to a window; its window token identifies which input session to
     * hide.
     */
    public static void hideSoftInput(Activity activity, View tokenView) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(tokenView.getWindowToken(), 0);
    }

    public static void makePhoneCall(Context context, String phoneNumber) {
        // The number is trimmed so that a blank string counts as empty and the prefix checks see
        // the first digit.
        phoneNumber = phoneNumber == null ? null : phoneNumber.trim();

        // A null or empty number shows a dialog that uses the default error title and an OK
        // button, because notificationDialog maps "" to those.
        if (UtilsText.isEmpty(phoneNumber)) {
            AlertDialog alertDialog = UtilsApp.notificationDialog(context, "",
                    context.getString(R.string.no_phone_available), "");
            alertDialog.show();

        } else {
            // Local service and free-call prefixes are rewritten to international form. For
            // example, "1300 123" becomes "+611300 123", and "0800 55" becomes "+64800 55",
            // dropping the 0.
            List<Pair<String, String>> prefixes = new ArrayList<>();
            prefixes.add(new Pair<>("1300", "+611300"));
            prefixes.add(new Pair<>("1800", "+611800"));
            prefixes.add(new Pair<>("0800", "+64800"));

            // Every prefix is tested against the number as already rewritten. After one match the
            // number starts with "+", so no later prefix can match it.
            for (Pair<String, String> prefix : prefixes) {
                if (phoneNumber.toString().startsWith(prefix.first.toString())) {
                    phoneNumber = prefix.second.toString() +
                            phoneNumber.substring(prefix.first.toString().length(), phoneNumber.length());
                }
            }

            // Any other number only gains a leading "+". For example, "61412" dials as "+61412",
            // and spaces inside the number are kept.
            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }

            String phoneUri = "tel:" + phoneNumber;
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse(phoneUri));

            // Devices with no dialer get a toast, a log line and an analytics event instead of a
            // crash.
            try {
                context.startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.alert_unsupported_device), Toast.LENGTH_SHORT).show();
                Log.e("makePhoneCall", "ActivityNotFoundException for :" + phoneUri);
                UtilsApp.trackGAEvent("Error", "Call_Handler_Error", "");
            }
        }
    }

    public static boolean isMemOk() {
        long maxMem = Runtime.getRuntime().maxMemory();
        long availMem = Runtime.getRuntime().totalMemory();
        // Integer percentage of the maximum heap that the runtime has already reserved
        // (totalMemory). With a 256 MB max and 200 MB reserved, 200*100/256 = 78, which returns
        // true. With 128 MB reserved, 50 returns false.
        long percentFree = availMem * 100 / maxMem;
        return percentFree > 75;
    }

    public static SharedPreferences getPrefs(Context ctxt) {
        return (ctxt.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE));
    }

    public static void cleanDirectory(final File directory) throws IOException {
        if (directory != null) {
            if (directory.exists()) {
                if (directory.isDirectory()) {
                    // Recurses depth-first, so children are deleted before their parent directory
                    // is removed.
                    final File[] files = directory.listFiles();
                    if (files != null) {
                        for (final File file : files) {
                            cleanDirectory(file);
                        }
                    }
                }
                // Deletes the argument itself too, whether it is a file or an emptied directory.
                // Failed deletes are not reported, and a null or missing path does nothing.
                directory.delete();
            }
        }
    }

    public static void resetLocalData(Context ctxt) {
        Log.e("resetLocalData", "Resetting local data");

        try {

            // The app's internal cache directory. The http-cache folder inside it is removed
            // first, then the whole tree.
            File internalCache = ctxt.getCacheDir();

            File fContentCache = new File(internalCache.getAbsolutePath(), "http-cache");
            UtilsApp.cleanDirectory(fContentCache);

            //clear local files and their "guts"
            UtilsApp.cleanDirectory(internalCache);

            // getExternalCacheDir can return null when external storage is unavailable;
            // cleanDirectory treats null as nothing to do.
            UtilsApp.cleanDirectory(ctxt.getExternalCacheDir());

        } catch (IOException ioe) {
            Log.e("resetLocalData", ctxt.getString(R.string.alert_error_couldnt_clean_cache_dir) + ioe.getMessage());
        }

        // The in-memory profile, concierge cards and bookings are dropped after the files, then
        // all preferences are reset.
        AppApplication.setProfile(null);
        AppApplication.setConciergeCardsResponse(null);
        CacheUtils.conciergeCardsResponse = null;
        CacheUtils.bookings = null;
        PrefUtils.resetPreferences();

        // Restore widget to default state
        Intent intent = new Intent(ctxt, InchargeWidgetProvider.class);
        // An explicit update broadcast carrying every current widget id makes the provider redraw
        // each widget with the cleared data.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(ctxt)
                .getAppWidgetIds(new ComponentName(ctxt, InchargeWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctxt.sendBroadcast(intent);
    }

    public static void setTimeLockinSharedPref(Context context, Long time) {
        // A null time stores the current epoch milliseconds. The value is always stored as a Long
        // under "TIME_OUT_LOCK".
        PrefUtils.putPreferences("TIME_OUT_LOCK", time == null ? Long.valueOf(System.currentTimeMillis()) : time);
    }

    public static boolean isLocked(Context c) {
        // Defaults to true when the flag was never written, for example right after
        // PrefUtils.resetPreferences.
        return PrefUtils.getBooleanPreferences("IS_LOCKED", true);
    }

    public static void setLocked(Context c, boolean locked) {
        PrefUtils.putPreferences("IS_LOCKED", Boolean.valueOf(locked));
    }

    /**
     * Services other than AlarmService and non-BaseActivity contexts cause a ClassCastException.
     */
    public static GpsTracker whichGpsTracker(Context context) {
        if (context instanceof AlarmService) {
            return ((AlarmService) context).gps;
        } else {
            return ((BaseActivity) context).gps;
        }
    }

    /**
     * Returns false whenever Play Services is unavailable. A resolution dialog with request code
     * PLAY_SERVICES_RESOLUTION_REQUEST is shown only for user-recoverable errors, and that needs an
     * AppCompatActivity.
     */
    public static boolean checkPlayServices(Activity activity) {

        // Anything other than SUCCESS leads to the false return below, whether or not a dialog is
        // shown.
        int servicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (servicesAvailable != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(servicesAvailable)) {

                Dialog dialog =
                        GooglePlayServicesUtil.getErrorDialog(servicesAvailable, activity,
                                Const.Keys.PLAY_SERVICES_RESOLUTION_REQUEST);
                if (dialog != null) {
                    // The Play Services dialog is hosted in a DialogFragment and shown under the
                    // tag "Location Updates".
                    ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                    errorFragment.setDialog(dialog);
                    errorFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(),
                            "Location Updates");
                }

            } else {
                Log.e("checkPlayServices", "This device is not supported.");
                UtilsApp.trackGAEvent("Error", "Play_Services_Not_Found", "");
            }
            return false;
        }
        return true;
    }

    /**
     * Reads versionCode for this package and wraps NameNotFoundException in an unchecked
     * exception, so callers need no try block.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Only hands back the Dialog passed to setDialog. That Dialog lives in a plain field, so
     * setDialog must be called before show(), and onCreateDialog returns null if it was not.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog mDialog = null;

        public ErrorDialogFragment() {
        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }

    /**
     * Sends to Firebase Analytics with the category as the event name and action and label as
     * string parameters.
     */
    public static void trackGAEvent(String category, String action, String label) {

        Bundle param = new Bundle();
        param.putString("action", action);
        param.putString("label", label);

        AppApplication.getFirebaseAnalytics().logEvent(category, param);
    }

    /**
     * Same event shape, plus a long "value" parameter.
     */
    public static void trackGAEvent(String category, String action, String label, long value) {

        Bundle param = new Bundle();
        param.putString("action", action);
        param.putString("label", label);
        param.putLong("value", value);

        AppApplication.getFirebaseAnalytics().logEvent(category, param);
    }

    /**
     * The request code identifies the alarm: PendingIntents with equal component and request code
     * match, so a later call with the same code finds this one again. A null or empty expiresIn
     * only cancels. The time string is parsed by the Joda DateTime constructor, so text it cannot
     * parse throws IllegalArgumentException.
     */
    public static void manageAlarm(Context context, Intent i, String expiresIn, int requestCode, int id) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.putExtra("request_code", requestCode);
        intent.putExtra("datetime", expiresIn);
        intent.putExtra("booking_id", id);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode,
                intent, 0);

        if (expiresIn == null || expiresIn.isEmpty()) {
            Log.e("manageAlarm", "Cancelling alarm");
            alarmManager.cancel(pIntent);
            pIntent.cancel();
        } else {

            DateTime alarmDateTime = new DateTime(expiresIn);
            DateTime nowDateTime = new DateTime();

            // A past expiry cancels this alarm and disables AlarmBroadcastReceiver. That disables
            // the component for every alarm that targets it.
            if (alarmDateTime.isBefore(nowDateTime)) {
                Log.e("manageAlarm", "Expires date was set in the past, returning");
                alarmManager.cancel(pIntent);
                pIntent.cancel();
                updateBootReceiverStatus(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            } else {

                // For example, an expiry 10 s ahead is set for expiry + 20 s, 30 s from now, while
                // one 60 s ahead fires at the expiry itself. AlarmManager.set is inexact from API
                // 19 on, so delivery can still drift.
                long diff = alarmDateTime.getMillis() - nowDateTime.getMillis();

                //if less than 20 secs ahead of the current time, add a 20 sec buffer to the alarm time
                if (diff < 20 * 1000) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDateTime.plusSeconds(20).getMillis(), pIntent);
                    Log.e("manageAlarm", "Alarm to run in sec, incl. buffered time: " + diff / 10000 + "20");
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDateTime.getMillis(), pIntent);
                    Log.e("manageAlarm", "Alarm to run in sec: " + diff / 1000);
                }
                // Re-enabled so the scheduled alarm can reach the receiver.
                updateBootReceiverStatus(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            }
        }
    }

    public static String getCostString(Amount amount) {
        return getCostString(amount, 2);
    }

    public static String getCostString(Amount amount, int scale) {
        // A null amount or value prints the profile currency symbol plus "0.00" for any scale.
        // This requires AppApplication.getProfile() to be loaded.
        if (amount == null || amount.value == null) {
            return AppApplication.getProfile().currency.symbol + "0.00";
        } else if (amount.currency == null) {
            return getCostString(amount.value);
        } else {
            String symbol = amount.currency.symbol;
            // The sign goes before the symbol and the magnitude is rounded HALF_UP. With symbol
            // "$", value -12.345 and scale 2, the result is "-$12.35", while 12.341 gives
            // "$12.34".
            return (amount.value.signum() == -1) ? "-" + symbol + "" +
                    amount.value.negate().setScale(scale, RoundingMode.HALF_UP).toString() :
                    symbol + "" + amount.value.setScale(scale, RoundingMode.HALF_UP).toString();
        }
    }

    public static String getCostString(BigDecimal amount) {
        if (amount == null) {
            return AppApplication.getProfile().currency.symbol + "0.00";
        } else {
            // The magnitude is rounded with CEILING, so it always rounds away from zero: 12.341
            // gives "$12.35" and -12.341 gives "-$12.35". This differs from the HALF_UP result of
            // the Amount overload.
            return (amount.signum() == -1) ? "-" + AppApplication.getProfile().currency.symbol + "" +
                    amount.negate().setScale(2, RoundingMode.CEILING).toString() :
                    AppApplication.getProfile().currency.symbol + "" + amount.setScale(2, RoundingMode.CEILING).toString();
        }
    }

    /**
     * Same rounding as getCostString(BigDecimal) but with no currency symbol. Null returns "".
     */
    public static String getCostStringIncharge(BigDecimal amount) {
        if (amount == null) {
            return "";
        } else {
            return (amount.signum() == -1) ? "-" + amount.negate().setScale(2, RoundingMode.CEILING).toString() :
                    amount.setScale(2, RoundingMode.CEILING).toString();
        }
    }

    /**
     * Builds and posts a single push notification. Its type comes from the first entry of the
     * "data" extra, and the type picks the icon and launch target. When extras is null, the type
     * stays Information, whose branch never touches extras, so the branches that write into extras
     * only run with a non-null bundle.
     */
    public static void appCreateNotification(Context context, Bundle extras) {

        String title = context.getString(R.string.alert_push_title, context.getString(R.string.app_name));
        String type = NotificationTypes.Information.getStringValue();
        String message = "";

        if (extras != null) {
            // Strips the brackets from a list-like string and keeps the first comma-separated
            // entry. For example, "[3, 5]" becomes "3". A missing "data" key keeps the Information
            // type.
            type = extras.getString("data", type)
                    .replace("[", "")
                    .replace("]", "")
                    .split(",")[0]
                    .trim();

            message = extras.getString("message", "");

        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The channel id is the app_name string. On API 26 and later the notification is only
        // shown if a channel with that id exists.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_SOUND |
                        Notification.DEFAULT_VIBRATE |
                        Notification.DEFAULT_LIGHTS)
                .setContentText(message);

        // BigTextStyle lets long messages expand past one line. The style is applied through a
        // TargetApi-marked helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(message);
            setNotificationStyles(notifyBuilder, bigText);
        }
        // Auto-cancel removes the notification from the shade when the user taps it.
        notifyBuilder.setAutoCancel(true);

        Intent launchIntent;
        if (type.equals(NotificationTypes.Information.getStringValue())) {
            notifyBuilder.setSmallIcon(R.drawable.ic_suitcase_white);
            // Information pushes open DialogActivity with the message instead of the main screen.
            // NEW_TASK is needed because this may run from a non-Activity context.
            launchIntent = new Intent(context, DialogActivity.class);
            launchIntent.putExtra("title", context.getString(R.string.alert_push_type_1_title, context.getString(R.string.app_name)));
            launchIntent.putExtra("message", message);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // All branches use request code PENDING_INTENT_PUSH_RECEIVE with FLAG_ONE_SHOT, so each
            // notification's launch intent can be fired only once.
            PendingIntent resultPendingIntent = PendingIntent
                    .getActivity(context, Const.Keys.PENDING_INTENT_PUSH_RECEIVE, launchIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            notifyBuilder.setContentIntent(resultPendingIntent);
        } else if (type.equals(NotificationTypes.FlightCancelled.getStringValue())
                || type.equals(NotificationTypes.FlightConnection.getStringValue())
                || type.equals(NotificationTypes.FlightDelayed.getStringValue())
                || type.equals(NotificationTypes.GateChanged.getStringValue())
                || type.equals(NotificationTypes.MissedFlight.getStringValue())
                || type.equals(NotificationTypes.FlightDeparture.getStringValue())) {
            notifyBuilder.setSmallIcon(R.drawable.ic_suitcase_white);
            launchIntent = new Intent(context, MainActivity.class);
            // The caller's extras Bundle is changed in place: launch_action and type are added,
            // then the whole bundle is passed to MainActivity as "notification_extras".
            extras.putSerializable("launch_action", Action.ACTION_OPEN_SOL);
            extras.putString("type", type);
            launchIntent.putExtra("notification_extras", extras);
            PendingIntent resultPendingIntent = PendingIntent
                    .getActivity(context, Const.Keys.PENDING_INTENT_PUSH_RECEIVE, launchIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            notifyBuilder.setContentIntent(resultPendingIntent);
        } else if (type.equals(NotificationTypes.AdvertisementOffer.getStringValue())) {
            notifyBuilder.setSmallIcon(R.drawable.ic_suitcase_white);
            launchIntent = new Intent(context, MainActivity.class);
            extras.putSerializable("launch_action", Action.ACTION_OPEN_OFFERS);
            extras.putString("type", type);
            extras.putSerializable("launch_action", Action.ACTION_OPEN_OFFERS);
            launchIntent.putExtra("notification_extras", extras);
            PendingIntent resultPendingIntent = PendingIntent
                    .getActivity(context, Const.Keys.PENDING_INTENT_PUSH_RECEIVE, launchIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            notifyBuilder.setContentIntent(resultPendingIntent);
        } else if (type.equals(NotificationTypes.ExpenseApprovalPending.getStringValue())
                || type.equals(NotificationTypes.ItineraryApprovalPending.getStringValue())
                || type.equals(NotificationTypes.ItineraryApprovalUrgent.getStringValue())
                || type.equals(NotificationTypes.ExpenseSubmitFailed.getStringValue())) {
            notifyBuilder.setSmallIcon(R.drawable.ic_suitcase_white);
            launchIntent = new Intent(context, MainActivity.class);
            extras.putSerializable("launch_action", Action.ACTION_OPEN_SIC);
            extras.putString("type", type);
            launchIntent.putExtra("notification_extras", extras);
            PendingIntent resultPendingIntent = PendingIntent
                    .getActivity(context, Const.Keys.PENDING_INTENT_PUSH_RECEIVE, launchIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            notifyBuilder.setContentIntent(resultPendingIntent);
        } else if (type.equals(NotificationTypes.Local.getStringValue())) {
            // Local notifications use the red suitcase icon and open the same target action as the
            // flight types.
            notifyBuilder.setSmallIcon(R.drawable.ic_suitcase_red);
            launchIntent = new Intent(context, MainActivity.class);
            extras.putSerializable("launch_action", Action.ACTION_OPEN_SOL);
            extras.putString("type", type);
            launchIntent.putExtra("notification_extras", extras);
            PendingIntent resultPendingIntent = PendingIntent
                    .getActivity(context, Const.Keys.PENDING_INTENT_PUSH_RECEIVE, launchIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            notifyBuilder.setContentIntent(resultPendingIntent);
        }

        // The fixed id NOTIFICATION_PUSH makes every new notification replace the previous one. An
        // unknown type is still shown but has no content intent.
        notificationManager.notify(Const.Keys.NOTIFICATION_PUSH,
                notifyBuilder.getNotification());

    }

    /**
     * Calling setStyle through this annotated method keeps the API-level marker scoped to this one
     * call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setNotificationStyles(NotificationCompat.Builder builder, NotificationCompat.Style style) {
        builder.setStyle(style);
    }


    public static int getDpFromPx(Context context, float pixels) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Multiplies by the screen density and rounds half up by adding 0.5 before truncating. At
        // density 1.5, 10.3 gives 15.95 + 0.5, which truncates to 16; at 2.0, 10 gives 20.
        int dp = (int) (pixels * scale + 0.5f);
        return dp;
    }

    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // Stops at the first child that fails to delete and returns false, leaving the
            // remaining entries in place.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static boolean isPinRequired(Context c) {
        // PIN_REQUIRED defaults to false, so a PIN is only demanded once that flag has been saved
        // as true.
        return isPinRequired(c, PrefUtils.getBooleanPreferences("PIN_REQUIRED", Boolean.valueOf(false)).booleanValue());
    }

    public static boolean isPinRequired(Context c, boolean isRequired) {
        // True only when a PIN is required but none has been stored under "PIN" yet, that is, a
        // PIN still has to be set up.
        return isRequired && !PrefUtils.hasPreferences("PIN");
    }

    public static Bitmap scaleDown(Bitmap realImage, float maxImageHeight,
                                   float maxImageWidth, boolean filter) {
        // The longer side is set to its maximum and the other is scaled by the same factor. For
        // example, 4000x3000 with a max width of 1000 has a factor of 4, giving 1000x750. Images
        // smaller than the limits are scaled up.
        if (realImage.getWidth() > realImage.getHeight()) {
            float height = realImage.getWidth() / maxImageWidth;
            maxImageWidth = (int) maxImageWidth;
            maxImageHeight = (int) (realImage.getHeight() / height);
        } else if (realImage.getHeight() > realImage.getWidth()) {
            float height = realImage.getHeight() / maxImageHeight;
            maxImageHeight = (int) maxImageHeight;
            maxImageWidth = (int) (realImage.getWidth() / height);
        } else {
            // A square image takes both maxima as given, so unequal limits change its aspect
            // ratio.
            maxImageHeight = (int) maxImageHeight;
            maxImageWidth = (int) maxImageWidth;
        }

        // filter chooses bilinear filtering during scaling.
        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, (int) maxImageWidth,
                (int) maxImageHeight, filter);
        return newBitmap;
    }

    public static String loadLocalJsonFile(Context context, String file) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(file);

            // The buffer is sized from available() and filled by a single read, and the bytes are
            // decoded as UTF-8. Any IOException returns null.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public static void updateBootReceiverStatus(Context context, int enabledDisabled) {

        ComponentName receiver = new ComponentName(context, AlarmBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();

        // Sets the state for AlarmBroadcastReceiver only. DONT_KILL_APP keeps the app process
        // running while the component state changes.
        pm.setComponentEnabledSetting(receiver,
                enabledDisabled,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean featureActionable(final Context context, IsFeatureAndPaywalled isFeatureAndPaywalled) {
        // Blocks only when the global paywall is on, the feature is paywalled and the user is not
        // a premium subscriber. In every other case it returns true at once.
        if (AppApplication.features.global.hasPaywall) {
            if (isFeatureAndPaywalled.isPaywalled && !AppApplication.isPremiumSubscriber) {
                if(context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.billing_dialog_title))
                            .setMessage(context.getString(R.string.billing_dialog_body))
                            .setNegativeButton(context.getString(R.string.alert_cancel), new CancelDialogClickListener())
                            .setPositiveButton(context.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, SubscriptionActivity.class);
                                    context.startActivity(intent);
                                    dialog.cancel();
                                }
                            });

                    builder.show();
                }
                // Returns false right away, before the user answers the dialog. A null context
                // skips the dialog but still returns false.
                return false;
            }
        }
        return true;
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard, so calling it while the keyboard is already open
        // hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideKeyboard(Context context, View field) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    public static int generateViewId() {
        // Compare-and-set retry loop: if another thread moves the counter between get and
        // compareAndSet, the loop reads it again, so no two callers get the same id. It returns
        // the value before the increment.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static SpannableString buildTimeSpan(ReadableInstant dt) {
        String time = dtfTime.print(dt);
        String amPm = dtfAmPm.print(dt).toUpperCase();
        // amPmIndex equals the total text length, so the spans cover exactly the AM/PM suffix. For
        // example, "9:05" + "PM" styles characters 4 to 6.
        int amPmIndex = time.length() + amPm.length();
        SpannableString sb = new SpannableString(time + amPm);
        // The suffix is drawn at half height and double width.
        sb.setSpan(new RelativeSizeSpan(0.5f), time.length(), amPmIndex, 0);
        sb.setSpan(new ScaleXSpan((float) 2), time.length(), amPmIndex, 0);
        return sb;
    }

    public static SpannableString buildDurationSpan(Time duration) {
        // Hours are not padded and minutes have two digits, so 2 h 5 m gives "2H 05M".
        String hours = String.format("%dH", duration.hours);
        String minutes = String.format("%02dM", duration.minutes);
        // For "2H 05M", hours.length() is 2, so mIndex = 2 + 3 + 1 = 6. The spans then cover "H"
        // at index 1 and "M" at index 5. The indices come from the string lengths, so multi-digit
        // hours still line up.
        int mIndex = hours.length() + minutes.length() + 1;
        SpannableString sb = new SpannableString(hours + " " + minutes);
        sb.setSpan(new RelativeSizeSpan(0.5f), hours.length() - 1, hours.length(), 0);
        sb.setSpan(new ScaleXSpan((float) 2), hours.length() - 1, hours.length(), 0);
        sb.setSpan(new RelativeSizeSpan(0.5f), mIndex - 1, mIndex, 0);
        sb.setSpan(new ScaleXSpan((float) 2), mIndex - 1, mIndex, 0);
        return sb;
    }

    public static String joinString(Iterator<?> iterator, char c) {
        if (iterator == null) {
            return null;
        } else if (!iterator.hasNext()) {
            return "";
        } else {
            Object first = iterator.next();
            if (!iterator.hasNext()) {
                return first == null ? "" : first.toString();
            } else {
                StringBuilder buf = new StringBuilder(256);
                // Null elements add nothing, but their separator is kept: a, null, b joined with
                // ',' gives "a,,b". A null iterator returns null and an empty one returns "".
                if (first != null) {
                    buf.append(first);
                }

                while (iterator.hasNext()) {
                    buf.append(c);
                    Object obj = iterator.next();
                    if (obj != null) {
                        buf.append(obj);
                    }
                }

                return buf.toString();
            }
        }
    }

    public static String joinString(Iterator<?> iterator, String string) {
        if (iterator == null) {
            return null;
        } else if (!iterator.hasNext()) {
            return "";
        } else {
            Object first = iterator.next();
            if (!iterator.hasNext()) {
                return first == null ? "" : first.toString();
            } else {
                StringBuilder buf = new StringBuilder(256);
                if (first != null) {
                    buf.append(first);
                }

                while (iterator.hasNext()) {
                    // A null separator joins the elements with nothing between them.
                    if (string != null) {
                        buf.append(string);
                    }

                    Object obj = iterator.next();
                    if (obj != null) {
                        buf.append(obj);
                    }
                }

                return buf.toString();
            }
        }
    }

    public static String joinString(Iterable<?> iterable, char c) {
        return iterable == null ? null : joinString(iterable.iterator(), c);
    }

    public static String joinString(Iterable<?> iterable, String string) {
        return iterable == null ? null : joinString(iterable.iterator(), string);
    }


    public static void shareItinerary(Activity activity, List<Segment> segments) {
        StringBuilder message = new StringBuilder();
        // Segments appear in list order. Air segments with null flights and any segment type other
        // than air, car, hotel and transfer add nothing to the message.
        for (Segment segment : segments) {
            if (segment instanceof SegmentAir && ((SegmentAir) segment).flights != null) {
                SegmentAir segmentAir = (SegmentAir) segment;
                for (Flight flight : segmentAir.flights) {
                    message.append(activity.getString(R.string.flight_title).toUpperCase() + "\n\n");
                    message.append(flight.airline.name + " - " + flight.flightNumber + "\n\n");
                    message.append(activity.getString(R.string.flight_departing) + ": " + flight.departAirportLocation.name.name + " ");
                    message.append(UtilsApp.dtfDateTimeShare.print(new DateTime(flight.depart.getLocal())) + "\n\n");
                    message.append(activity.getString(R.string.flight_arriving) + ": " + flight.arriveAirportLocation.name.name + " ");
                    message.append(UtilsApp.dtfDateTimeShare.print(new DateTime(flight.arrive.getLocal())) + "\n\n");

                    message.append(activity.getString(R.string.share_trip_separator) + "\n\n");
                }
            } else if (segment instanceof SegmentCar) {
                message.append(activity.getString(R.string.car_title).toUpperCase() + "\n\n");
                SegmentCar segmentCar = (SegmentCar) segment;
                message.append((joinString(segmentCar.pickupLocationAddress.streetAddress, "\n")) + "\n\n");
                message.append(activity.getString(R.string.car_pickup_share) + " " + UtilsApp.dtfDateTimeShare.print(new DateTime(segmentCar.pickup.getLocal())) + "\n\n");
                message.append(activity.getString(R.string.car_dropoff_share) + " " + UtilsApp.dtfDateTimeShare.print(new DateTime(segmentCar.dropOff.getLocal())) + "\n\n");

                message.append(activity.getString(R.string.share_trip_separator) + "\n\n");
            } else if (segment instanceof SegmentHotel) {
                SegmentHotel hotel = (SegmentHotel) segment;

                String streetAddress = "";
                // Skips joinString so that blank leading lines collapse: while the result is still
                // empty, the next line replaces it instead of being added after a newline.
                for (String addressLine : hotel.address.streetAddress) {
                    streetAddress = (UtilsText.isEmpty(streetAddress)) ?
                            addressLine : streetAddress + "\n" + addressLine;
                }
                message.append(activity.getString(R.string.hotel_title) + "\n\n");
                message.append(hotel.hotel.name + "\n");
                message.append(streetAddress + "\n\n");
                message.append(activity.getString(R.string.hotel_checkin_share) + " " + UtilsApp.dtfDateTimeShare.print(new DateTime(hotel.checkIn.getLocal())) + "\n\n");
                message.append(activity.getString(R.string.hotel_checkout_share) + " " + UtilsApp.dtfDateTimeShare.print(new DateTime(hotel.checkOut.getLocal())) + "\n\n");

                message.append(activity.getString(R.string.share_trip_separator) + "\n\n");
            } else if (segment instanceof SegmentTransfer) {
                message.append(activity.getString(R.string.transfer_title).toUpperCase() + "\n\n");
                SegmentTransfer transfer = (SegmentTransfer) segment;
                message.append(transfer.transferCompany.name + "\n\n");
                message.append(activity.getString(R.string.transfer_pickup_share).toUpperCase() + " ");
                message.append(joinString(transfer.pickupLocationAddress.streetAddress, "\n") + "\n");
                // Pickup time uses dtfDateTime, with the full day name and no line break, unlike
                // the share formatter used for the other segments.
                if (transfer.pickupTime != null)
                    message.append(UtilsApp.dtfDateTime.print(new DateTime(transfer.pickupTime.getLocal())) + "\n\n");
                if (transfer.dropOffLocationAddress != null) {
                    message.append(activity.getString(R.string.transfer_dropoff_share).toUpperCase() + " ");
                    message.append(((transfer.dropOffLocationAddress.streetAddress.size() > 0) ?
                            joinString(transfer.dropOffLocationAddress.streetAddress, "\n") : "") + "\n\n");
                }
                // Each extra stop is printed as its joined address followed by a blank line.
                if (transfer.additionalStops != null && transfer.additionalStops.size() > 0) {
                    message.append(activity.getString(R.string.transfer_via_share).toUpperCase() + " ");
                    for (Address stop : transfer.additionalStops) {
                        message.append(joinString(stop.streetAddress, "\n") + "\n\n");
                    }
                    message.append("\n\n");
                }
                message.append(activity.getString(R.string.share_trip_separator) + "\n\n");
            }
        }
        // ACTION_SENDTO with a mailto URI and an empty address limits the chooser to email apps
        // and leaves the recipient for the user to fill in.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.share_trip_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.contact_send_email)));
    }

    public static AlertDialog.Builder buildAlertDialog(Context context, int title, int message) {
        return buildAlertDialog(context, context.getString(title), context.getString(message));
    }

    public static AlertDialog.Builder buildAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        // The message goes into the TextView with id android.R.id.message in dialog_notice. A null
        // or empty message gives a title-only dialog, and the caller adds any buttons.
        if (!UtilsText.isEmpty(message)) {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_notice, null);
            TextView tvDialogMsg = (TextView) dialogView.findViewById(android.R.id.message);
            tvDialogMsg.setText(message);

            builder.setView(dialogView);
        }
        return builder;
    }

    public static AlertDialog notificationDialog(Context context, String title, String message, String buttonText) {
        // An empty title becomes the generic error title, while a null title is passed on
        // unchanged. A null buttonText adds no button, and "" gives an OK button that dismisses.
        AlertDialog.Builder builder = buildAlertDialog(context,
                (title != null && title.equals("")) ? context.getString(R.string.alert_error) : title, message);
        if (buttonText != null) {
            builder.setPositiveButton(buttonText.equals("") ? context.getString(R.string.alert_ok) : buttonText,
                    new DismissDialogClickListener());
        }
        return builder.create();
    }

    private static void notificationBookTripError(final Context context, final ErrorResponse errorResponse) {
        // The friendly message wins when present. Otherwise the raw message from the error
        // response is shown.
        String message = UtilsText.isEmpty(errorResponse.friendlyMessage) ?
                errorResponse.message : errorResponse.friendlyMessage;
        AlertDialog.Builder builder = buildAlertDialog(context, context.getString(R.string.alert_error), message);
        builder.setNegativeButton(context.getString(R.string.alert_close), new CancelDialogClickListener())
                .setPositiveButton(context.getString(R.string.alert_call_travel_expert), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // With no profile or travel manager the number is "", so makePhoneCall
                        // shows its no-phone dialog instead of dialing.
                        UtilsApp.makePhoneCall(context, AppApplication.getProfile() == null
                                || AppApplication.getProfile().travelManager == null
                                ? "" : AppApplication.getProfile().travelManager.phone);
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The dismiss listener runs for Close, for the call button and for Back. Sold-out
                // seat or room and submit-in-progress codes, compared case-insensitively with the
                // enum names, pop the back stack. The context must be a BaseActivity for that.
                if (errorResponse.code == null) {
                    return;
                } else if (errorResponse.code.equalsIgnoreCase(QBErrorTypes.SeatSoldOut.toString()) ||
                        errorResponse.code.equalsIgnoreCase(QBErrorTypes.RoomSoldOut.toString())) {
                    ((BaseActivity)context).popBackStack();

                } else if (errorResponse.code.equalsIgnoreCase(QBErrorTypes.SubmitInProgress.toString())) {
                    ((BaseActivity)context).popBackStack();
                }
            }
            });
        builder.show();
    }

    public static void showWarnings(final Context context, final List<String> warnings) {
        // Works on a copy, so the caller's list is left alone. Each dismissal drops the first
        // entry and recurses, showing the warnings one dialog at a time. An empty list throws from
        // get(0).
        final List<String> messages = new ArrayList<String>(warnings);
        buildAlertDialog(context, context.getString(R.string.alert_title_warning), messages.get(0))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (messages.size() - 1 > 0) {
                            messages.remove(0);
                            showWarnings(context, messages);
                        }
                    }
                })
                .setPositiveButton(R.string.alert_close, new CancelDialogClickListener())
                .show();
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    public static void processErrorResponse(Context context, Throwable t) {
        processErrorResponse(context, t, false, null);
    }

    public static void processErrorResponse(Context context, Throwable t, boolean bookTripError) {
        processErrorResponse(context, t, bookTripError, null);
    }

    public static void processErrorResponse(Context context, Throwable t, boolean bookTripError, ErrorHandler errorHandler) {

        if(!(context instanceof BaseActivity) || ((Activity)context).isFinishing()) { // Don't show any dialog or handle the error if activity is dead or being finished
            return;
        }

        // Spring REST failures arrive wrapped as the cause of t, while Retrofit's HttpException is
        // t itself. The branches below therefore check the cause first.
        ObjectMapper mapper = new ObjectMapper();
        ErrorResponse errorResponse = null;
        String title = context.getString(R.string.alert_error);
        String message = "";
        String errorType = "Network_Error";

        try {
            // Client errors prefer error_description, then error, then message.
            if (t.getCause() instanceof HttpClientErrorException) {
                errorResponse = mapper.readValue(((HttpClientErrorException) t.getCause()).
                        getResponseBodyAsString(), ErrorResponse.class);
                message = (errorResponse.error_description != null) ? errorResponse.error_description
                        : ((errorResponse.error != null) ? errorResponse.error : errorResponse.message);
                errorType = "Client_Error";

            } else if (t.getCause() instanceof HttpServerErrorException) {
                // Server and unknown-status errors prefer friendlyMessage, falling back to
                // message.
                errorResponse = mapper.readValue(((HttpServerErrorException) t.getCause()).
                        getResponseBodyAsString(), ErrorResponse.class);
                errorType = "Server_Error";
                message = UtilsText.isEmpty(errorResponse.friendlyMessage) ?
                        errorResponse.message : errorResponse.friendlyMessage;

            } else if (t.getCause() instanceof UnknownHttpStatusCodeException) {
                // errorType stays "Network_Error" here, so these responses go through the single
                // shared network alert below.
                errorResponse = mapper.readValue(((UnknownHttpStatusCodeException) t.getCause()).
                        getResponseBodyAsString(), ErrorResponse.class);

                message = UtilsText.isEmpty(errorResponse.friendlyMessage) ?
                        errorResponse.message : errorResponse.friendlyMessage;

            } else if (t.getCause() instanceof RestClientException) {
                // No body is parsed, so errorResponse stays null and only the plain dialog is
                // shown.
                message = t.getLocalizedMessage();

            } else if (t instanceof HttpException) {
                // Retrofit errors prefer friendlyMessage, then error_description, then error, then
                // message, and are treated as client errors.
                errorResponse = ErrorResponse.parseError((HttpException) t);

                message = (errorResponse.friendlyMessage != null) ? errorResponse.friendlyMessage
                        : ((errorResponse.error_description != null) ? errorResponse.error_description
                        : ((errorResponse.error != null) ? errorResponse.error : errorResponse.message));
                errorType = "Client_Error";
            }
        } catch (IOException ex) {
            // A body that cannot be parsed as ErrorResponse falls back to the HTTP status text.
            if (t.getCause() instanceof HttpClientErrorException) {
                message = ((HttpClientErrorException) t.getCause()).getStatusText();
            } else if (t.getCause() instanceof HttpServerErrorException) {
                message = ((HttpServerErrorException) t.getCause()).getStatusText();
            } else if (t.getCause() instanceof UnknownHttpStatusCodeException) {
                message = ((UnknownHttpStatusCodeException) t.getCause()).getStatusText();
            } else {
                message = "";
            }
        } finally {
            // also runs on unexpected failures: without a parsed response only the plain dialog is shown
            AppApplication.ProgressbarVisible(false);

            // This path skips the errorHandler and analytics. The return inside finally also ends
            // any exception thrown in the try block, so the caller sees none.
            if (errorResponse == null) {
                AlertDialog alertDialog = notificationDialog(context, title, message, "");
                alertDialog.show();
                return;
            }

            // An errorHandler that returns true has handled the error, and no dialog is shown.
            if (errorHandler == null || !errorHandler.onError(errorType, errorResponse)) {
                if (!bookTripError) {
                    if (!errorType.equals("Client_Error")) {

                        // Server, unknown-status and network errors share one alert stored on
                        // AppApplication, so several failures at once show a single dialog. Client
                        // errors below always show their own.
                        if (AppApplication.getNetworkAlert() == null || !AppApplication.getNetworkAlert().isShowing()) {

                            AlertDialog alertDialog = notificationDialog(context, title, message, "");
                            alertDialog.show();
                            AppApplication.setNetworkAlert(alertDialog);
                            AppApplication.ProgressbarVisible(false);
                        }

                    } else {
                        AlertDialog alertDialog = notificationDialog(context, title, message, "");
                        alertDialog.show();
                    }
                } else {
                    // Booking failures get the dialog with a call button and back-stack handling,
                    // in place of the plain alert.
                    notificationBookTripError(context, errorResponse);
                }
            }
            // Logged even when the errorHandler consumed the error. The label is the server's
            // error field, which may be null.
            UtilsApp.trackGAEvent("Error", errorType, errorResponse.error);
        }
    }

    public static URI makeExpandURI(String pathFormat, Object... vars) {
        // Positional variables fill the {placeholders} in order and are URI-encoded. For example,
        // "/trips/{id}" with 42 gives "/trips/42".
        return new UriTemplate(pathFormat).expand(vars);
    }

    public static String encryptPassword(String password){
        // StrongPasswordEncryptor produces a salted one-way digest with a random salt, so the same
        // password gives a different string each call. Compare with checkPassword, not equals.
        StrongPasswordEncryptor encryptor = new StrongPasswordEncryptor();
        return encryptor.encryptPassword(password);
    }

    public static Boolean checkPassword(String password, String encryptedPassword) throws Exception {
        // The salt is read from the stored digest and the password is digested again with it to
        // compare.
        StrongPasswordEncryptor encryptor = new StrongPasswordEncryptor();
        return encryptor.checkPassword(password, encryptedPassword);
    }

    public static float valueRangeMapping(float value,float srcRangeMin, float srcRangeMax, float targetRangeMin, float targetRangeMax){
        // Out-of-range values are clamped to the target ends and inside values are mapped
        // linearly. With source 0..10 and target 100..200, 5 gives 0.5*100+100 = 150. With equal
        // source bounds, every value is caught by a clamp, so the division below never divides by
        // zero.
        if (srcRangeMin<=srcRangeMax) {
            //mapping min limit
            if(value<=srcRangeMin){
                return targetRangeMin; // input value doesn't have mapping range
            }
            //mapping max limit
            if(value>srcRangeMax){
                return targetRangeMax; // input value doesn't have mapping range
            }
        } else {
            //mapping min limit
            if (value>=srcRangeMin){
                return targetRangeMin; // input value doesn't have mapping range
            }
            // Reversed source range: with source 10..0 and target 100..200, values of 10 or more
            // give 100 and values below 0 give 200. A value of 2.5 gives (2.5-10)/(0-10) = 0.75,
            // so 175.
            if(value<srcRangeMax){
                return targetRangeMax; // input value doesn't have mapping range
            }
        }
        //recalculate value by linear mapping
        return ((value-srcRangeMin)/(srcRangeMax-srcRangeMin))*(targetRangeMax-targetRangeMin) + targetRangeMin;
    }
}
