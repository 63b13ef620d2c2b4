/*
 * Shows a two-tab dialog, one tab holding a date picker and the other a time picker, both
 * preloaded from a Calendar handed to newInstance. The factory stores the listener, host activity,
 * Calendar, edited TextView and original Calendar in public fields, and onCreateDialog reads them,
 * so the fragment must be built through newInstance before it is shown. Pressing OK writes the
 * picked date and time into that same Calendar object and passes it to the listener together with
 * the TextView and the original value. Cancel leaves the Calendar as it was.
 */
package com.melmevik.Serko.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.melmevik.Serko.R;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDialogFragment extends DialogFragment implements
    TimePicker.OnTimeChangedListener,
    DatePicker.OnDateChangedListener {

  public Activity that;
  public TextView sourceText;
  /**
   * Holds the caller's object by reference, not a copy, so the OK handler's changes are visible
   * through the Calendar the caller passed to newInstance.
   */
  public Calendar mCalendar;
  public Calendar sourceCalendar;
  public SuperDialogListener mListener;

  private View mDialogView;
  private DatePicker mDatePicker;
  private TimePicker mTimePicker;

  public interface SuperDialogListener {

    void onDateTimeSet(Calendar calendar, TextView source, Calendar originalSourceCalendarValue);
  }

  public Calendar getCalendar() {
    return mCalendar;
  }

  public static DateTimeDialogFragment newInstance(
      SuperDialogListener listener,
      Activity act,
      Calendar selectedDateTime,
      TextView textYouAreEditing,
      Calendar originalCalendarValue) {

    DateTimeDialogFragment f = new DateTimeDialogFragment();
    f.mListener = listener;
    f.that = act;
    f.mCalendar = selectedDateTime;
    f.sourceText = textYouAreEditing;
    f.sourceCalendar = originalCalendarValue;

    return f;
  }

  @Override
  public AlertDialog onCreateDialog(Bundle savedInstanceState) {

    Date now = new Date();

    mDialogView = that.getLayoutInflater().inflate(R.layout.dialog_date_time, null, false);

    // Setup the tabs
    TabHost host = (TabHost) mDialogView.findViewById(R.id.tabHost);
    host.setup();

    TabHost.TabSpec spec = host.newTabSpec("tag1");
    spec.setContent(R.id.tab1);
    spec.setIndicator("Set Date");
    TabHost.TabSpec spec2 = host.newTabSpec("tag2");
    spec2.setContent(R.id.tab2);
    spec2.setIndicator("Set Time");

    host.addTab(spec);
    host.addTab(spec2);

    host.setCurrentTab(0);

    // Setup the date picker control
    // note we're setting the date selection to be at most 24 months in the future
    Calendar max = (Calendar) mCalendar.clone();
    // The upper bound counts from the preselected value, not from today: a value already 365 days
    // ahead allows picking up to 1095 days from today.
    max.add(Calendar.DATE, 730);

    mDatePicker = (DatePicker) mDialogView.findViewById(R.id.datePicker);

    // The calendar view is hidden and the min and max limits are set only above API level 10; on
    // older devices the picker has no range limits.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      mDatePicker.setCalendarViewShown(false);
      mDatePicker.setMaxDate(max.getTime().getTime());

      // min date is set slightly before the current time
      mDatePicker.setMinDate(now.getTime() - 10000000);
    }

    // Passing null registers no change listener, so the picker's values are only read back when OK
    // is pressed.
    mDatePicker.init(
        mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
        mCalendar.get(Calendar.DATE), null);

    // setup time picker control
    mTimePicker = (TimePicker) mDialogView.findViewById(R.id.timePicker);
    mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
    mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));

    // Setup the dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(that.getString(R.string.alert_select_time));
    builder.setView(mDialogView);
    builder.setNegativeButton(
        that.getString(R.string.alert_cancel), new CancelDialogClickListener());
    builder.setPositiveButton(that.getString(R.string.alert_ok),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

            // This five-field set keeps the seconds and milliseconds already in mCalendar;
            // DatePicker and Calendar both count months from zero, so no offset is needed.
            mCalendar.set(
                mDatePicker.getYear(),
                mDatePicker.getMonth(),
                mDatePicker.getDayOfMonth(),
                mTimePicker.getCurrentHour(),
                mTimePicker.getCurrentMinute());

            // The listener must be non-null here, and sourceCalendar is passed through untouched
            // alongside the updated mCalendar.
            mListener.onDateTimeSet(mCalendar, sourceText, sourceCalendar);
            dialog.dismiss();
          }
        });

    return builder.create();
  }

  @Override
  public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

  }

  @Override
  public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

  }

}
