/*
 * An AlertDialog.Builder that also listens to the date-time dialog. It exposes public lists,
 * calendars and text views for callers to fill while they build the dialog. When a date and time
 * are picked, the value is shown in the given text view and copied into the given calendar.
 */
package com.melmevik.Serko.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.widget.TextView;

import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.dialogs.DateTimeDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SerkoAlertBuilder extends AlertDialog.Builder implements DateTimeDialogFragment.SuperDialogListener {


  public List<Calendar> returnCalendar = new ArrayList<>(5);
  public List<Integer> segmentNo = new ArrayList<>(5);
  public List<Integer> airSegmentId = new ArrayList<>(5);
  public Calendar retCalendar2;
  public Calendar retCalendar1;
  public TextView textView2;
  public TextView textView1;

  @Override
  public void onDateTimeSet(Calendar departureCalendar, TextView textView, Calendar retCalendar) {
    // The pick is formatted with the app's shared date-time formatter. retCalendar is changed in
    // place, so any caller holding that calendar sees the new time.
    textView.setText("" + UtilsApp.dtfDateTime.print(departureCalendar.getTimeInMillis()));
    retCalendar.setTime(departureCalendar.getTime());
  }


  public SerkoAlertBuilder(Context context) {
    super(context);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public SerkoAlertBuilder(Context context, int themeResId) {
    super(context, themeResId);
  }


}
