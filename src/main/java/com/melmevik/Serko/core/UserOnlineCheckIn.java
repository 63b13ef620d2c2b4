/*
 * Decides whether online check-in is open for a flight. If it is, the check-in URL opens in a
 * browser; if not, a dialog says it is too early or too late. The window is measured in minutes
 * before departure: startTime is when it opens and endTime when it closes, both converted from
 * hours and minutes. When clipboard data is supplied, it is copied first, and the page opens only
 * after the notice is dismissed.
 */
package com.melmevik.Serko.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.OnlineCheckin;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class UserOnlineCheckIn {

    public static void loadOnlineCheckInPage(final Activity activity, OnlineCheckin onlineCheckin, Flight flight) {
        DateTime now = DateTime.now();
        DateTime departure = new DateTime(flight.depart.getLocal());
        int startTime = onlineCheckin.startTime.hours * 60 + onlineCheckin.startTime.minutes;
        int endTime = onlineCheckin.endTime.hours * 60 + onlineCheckin.endTime.minutes;

        // minutesBetween counts whole minutes and is negative once departure has passed, which
        // lands in the expired branch. Example: a 24h00 start (1440) and a 1h00 end (60) allow
        // check-in from 1440 down to 60 minutes before departure, both ends included.
        int minutesUntilTakeoff = Minutes.minutesBetween(now, departure).getMinutes();
        if (minutesUntilTakeoff >= endTime && minutesUntilTakeoff <= startTime) {
            final String url = onlineCheckin.url;
            if (!UtilsText.isEmpty(onlineCheckin.clipboardData)) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("pnr", String.valueOf(onlineCheckin.clipboardData));
                clipboard.setPrimaryClip(clip);

                AlertDialog dialog = UtilsApp.notificationDialog(activity, activity.getResources().getString(R.string.alert_info), activity.getResources().getString(R.string.alert_booking_reference_copied), "");
                dialog.show();
                // Setting the listener after show() still works, because it fires on the later
                // dismissal. Opening the browser there keeps it from covering the notice.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        showCheckInPage(activity, url);
                    }
                });
            } else {
                showCheckInPage(activity, url);
            }
        } else {
            // Check in failed (expired or too early).
            if (minutesUntilTakeoff > startTime) {
                // User is trying to check in too early, so show an error dialog.
                String error;
                // Converts to the time until the window opens. Departing in 1800 minutes with a
                // 1440 start gives 360, so h = 6 and m = 0.
                minutesUntilTakeoff = minutesUntilTakeoff - startTime;
                int m = minutesUntilTakeoff % 60;
                int h = (minutesUntilTakeoff - m) / 60;
                // From 24 hours on, the wait is rounded to the nearest day: 77 hours gives 77 / 24
                // = 3.21, shown as 3 days.
                if (h > 23) {
                    int d = Math.round(h / 24f);
                    error = activity.getResources().getString(R.string.alert_online_checkin_way_too_soon, d);
                } else {
                    error = activity.getResources().getString(R.string.alert_online_checkin_too_soon, h, m);
                }

                UtilsApp.notificationDialog(activity, activity.getResources().getString(R.string.alert_online_checkin_title), error, "").show();
            } else {
                // Check in expired.
                AlertDialog dialog = UtilsApp.notificationDialog(activity, activity.getResources().getString(R.string.alert_info), activity.getResources().getString(R.string.alert_online_checkin_expired), "");
                dialog.show();
            }
        }
    }

    public static void showCheckInPage(Activity activity, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
    }
}
