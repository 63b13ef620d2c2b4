/*
 * Opens a date picker for a text field and writes the chosen date back twice: once as formatted
 * display text and once as a machine-readable string in the view's tag. When the dialog is
 * reopened, it starts from the tag's date, so the tag carries the value between uses. Expense
 * dates are built at UTC midnight and cannot be in the future, while other dates use the device's
 * time zone.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.melmevik.Serko.core.UtilsApp;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateDialogClickListener implements android.view.View.OnClickListener {

    private Activity that;
    private TextView sourceView;
    private boolean isExpenseDate;

    public DateDialogClickListener(Activity activity, TextView sourceView, boolean isExpenseDate) {
        that = activity;
        this.sourceView = sourceView;
        this.isExpenseDate = isExpenseDate;
    }

    @Override
    public void onClick(View v) {

        // Today's date is the starting point whenever the view has no tag yet.
        Calendar calendar = Calendar.getInstance();
        int nYear = calendar.get(Calendar.YEAR);
        int nMonth = calendar.get(Calendar.MONTH);
        int nDay = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mDatePicker = new DatePickerDialog(that, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay) {
                DateTime dt;

                if(isExpenseDate){
                    // DatePicker months start at 0 and Joda months at 1, so picking March gives
                    // selectedMonth 2 and month 3 here. Expense dates are fixed at UTC midnight so
                    // the stored day does not change with the device zone.
                    dt = new DateTime(selectedYear, (selectedMonth + 1), selectedDay, 0, 0, DateTimeZone.UTC);
                    sourceView.setTag(UtilsApp.dtfLocalTimeZone.print(dt));
                }else{
                    dt = new DateTime(selectedYear, (selectedMonth + 1), selectedDay, 0, 0, DateTimeZone.getDefault());
                    // Only the first ten characters of the ISO text are kept, which is the date
                    // part without time or offset.
                    sourceView.setTag(UtilsApp.dtfISO.print(dt).substring(0, 10));
                }
                // The display text uses a different pattern for expense dates than for other
                // dates.
                sourceView.setText((isExpenseDate ? UtilsApp.dtfDateAlt : UtilsApp.dtfDate).print(dt));
            }
        }, nYear, nMonth, nDay);

        if(isExpenseDate){
            // Capping the picker at the current moment keeps expense dates from being in the
            // future.
            mDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
        }

        String dateAsIsoStringWZ = (String)sourceView.getTag();
        if(dateAsIsoStringWZ != null){
            // Only the first ten characters are parsed, so both kinds of tag string must begin
            // with the date. Subtracting 1 turns the month back into the picker's zero-based form.
            DateTime dt = UtilsApp.dtfDateDialog.parseDateTime(dateAsIsoStringWZ.substring(0, 10));
            mDatePicker.updateDate(dt.getYear(), dt.getMonthOfYear() - 1, dt.getDayOfMonth());
        }

        mDatePicker.show();
    }
}
