package com.melmevik.Serko.widget.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Month calendar that picks one day (Single) or a range of days (Range), from today on.
 * <p>
 * In Range mode the first tap picks the first day and shows the tooltip over it. The second tap
 * on that day or a later one ends the range; a tap on an earlier day starts again from there, and
 * a tap after a finished range starts a new one. A range longer than the maximum number of nights
 * is refused with onError(-1).
 * <p>
 * Days are reported as epoch milliseconds of their local midnight. Every day cell has its
 * milliseconds (Long) as its tag.
 */
public class CalendarView extends FrameLayout {

  private static final int DAYS_IN_WEEK = 7;
  private static final int WEEKS_IN_MONTH = 6;
  private static final int CELL_HEIGHT_DP = 40;
  private static final int TOOLTIP_MARGIN_DP = 4;

  private static final int COLOR_TEXT = Color.parseColor("#4A4A4A");
  private static final int COLOR_DISABLED = Color.parseColor("#C8C8C8");
  private static final int COLOR_SELECTED = Color.parseColor("#24A8FC");
  private static final int COLOR_IN_RANGE = Color.parseColor("#BFE5FE");

  /**
   * Code passed to onError when a range has more nights than setMaxSelectDates allows.
   */
  private static final int ERROR_MAX_SELECT_DATES = -1;

  private CalendarSelectionMode mSelectionMode = CalendarSelectionMode.Single;
  private int mMaxSelectDates = 0;
  private OnDateChangeListener mListener;

  private LocalDate mToday = LocalDate.now();
  /**
   * First day of the month on show.
   */
  private LocalDate mMonth = mToday.withDayOfMonth(1);
  private LocalDate mFirstSelected;
  /**
   * Null while a Range waits for its second tap.
   */
  private LocalDate mLastSelected;

  private float mDensity;
  private TextView mPreviousView;
  private TextView mNextView;
  private TextView mTitleView;
  private final TextView[] mDayViews = new TextView[DAYS_IN_WEEK * WEEKS_IN_MONTH];
  private TextView mTooltipView;
  private final Rect mTmpRect = new Rect();

  public CalendarView(Context context) {
    this(context, null);
  }

  public CalendarView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CalendarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public interface OnDateChangeListener {
    /**
     * A day was selected; month is 0-based, as in java.util.Calendar.
     */
    void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth);

    /**
     * A day was selected, given as the epoch milliseconds of its midnight. Called after the
     * selection has been updated.
     */
    void onSelectedDayLong(Long timeInMillis);

    void onError(int code);
  }

  public void setOnDateChangeListener(OnDateChangeListener listener) {
    mListener = listener;
  }

  /**
   * Changing the mode clears the selection.
   */
  public void setSelectionMode(CalendarSelectionMode selectionMode) {
    if (mSelectionMode != selectionMode) {
      mSelectionMode = selectionMode;
      mFirstSelected = null;
      mLastSelected = null;
      refresh();
    }
  }

  /**
   * Most nights a Range may span, e.g. 2 allows three days. 0 means no limit.
   */
  public void setMaxSelectDates(int maxSelectDates) {
    mMaxSelectDates = maxSelectDates;
  }

  /**
   * Text of the tooltip shown over the first day while a Range waits for its second tap.
   */
  public void setTooltipText(String text) {
    mTooltipView.setText(text);
  }

  /**
   * Every selected day, first to last, as epoch milliseconds of its midnight. Empty when nothing
   * is selected.
   */
  public List<Long> getSelectedDates() {
    List<Long> dates = new ArrayList<>();
    if (mFirstSelected == null) {
      return dates;
    }
    LocalDate last = mLastSelected != null ? mLastSelected : mFirstSelected;
    for (LocalDate day = mFirstSelected; !day.isAfter(last); day = day.plusDays(1)) {
      dates.add(toMillis(day));
    }
    return dates;
  }

  private void init(Context context) {
    mDensity = getResources().getDisplayMetrics().density;

    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    // header: previous month, month and year, next month
    LinearLayout header = new LinearLayout(context);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    mPreviousView = makeTextView(context, "\u2039", 22);
    mTitleView = makeTextView(context, "", 16);
    mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
    mNextView = makeTextView(context, "\u203A", 22);
    int cellHeight = dp(CELL_HEIGHT_DP);
    header.addView(mPreviousView, new LinearLayout.LayoutParams(cellHeight, cellHeight));
    header.addView(mTitleView, new LinearLayout.LayoutParams(0, cellHeight, 1f));
    header.addView(mNextView, new LinearLayout.LayoutParams(cellHeight, cellHeight));
    content.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    mPreviousView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mMonth.isAfter(mToday.withDayOfMonth(1))) {
          mMonth = mMonth.minusMonths(1);
          refresh();
        }
      }
    });
    mNextView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mMonth = mMonth.plusMonths(1);
        refresh();
      }
    });

    // week day names, starting on the locale's first day of the week
    String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
    int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
    LinearLayout weekdaysRow = new LinearLayout(context);
    for (int i = 0; i < DAYS_IN_WEEK; i++) {
      int day = (firstDayOfWeek - 1 + i) % DAYS_IN_WEEK + 1;
      TextView weekday = makeTextView(context, weekdays[day].toUpperCase(Locale.getDefault()), 12);
      weekday.setTextColor(COLOR_DISABLED);
      weekdaysRow.addView(weekday, new LinearLayout.LayoutParams(0, dp(24), 1f));
    }
    content.addView(weekdaysRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    OnClickListener dayClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.getTag() instanceof Long) {
          onDayClicked(new LocalDate((Long) v.getTag()));
        }
      }
    };
    for (int week = 0; week < WEEKS_IN_MONTH; week++) {
      LinearLayout row = new LinearLayout(context);
      for (int i = 0; i < DAYS_IN_WEEK; i++) {
        TextView dayView = makeTextView(context, "", 14);
        dayView.setOnClickListener(dayClickListener);
        mDayViews[week * DAYS_IN_WEEK + i] = dayView;
        row.addView(dayView, new LinearLayout.LayoutParams(0, cellHeight, 1f));
      }
      content.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // tooltip, laid over the grid above the first selected day
    mTooltipView = makeTextView(context, "", 12);
    mTooltipView.setTextColor(Color.WHITE);
    mTooltipView.setPadding(dp(8), dp(4), dp(8), dp(4));
    GradientDrawable tooltipBackground = new GradientDrawable();
    tooltipBackground.setColor(COLOR_SELECTED);
    tooltipBackground.setCornerRadius(dp(2));
    mTooltipView.setBackground(tooltipBackground);
    mTooltipView.setVisibility(GONE);
    addView(mTooltipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    refresh();
  }

  private TextView makeTextView(Context context, String text, int textSizeSp) {
    TextView textView = new TextView(context);
    textView.setText(text);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    textView.setTextColor(COLOR_TEXT);
    textView.setGravity(Gravity.CENTER);
    textView.setSingleLine(true);
    return textView;
  }

  private void onDayClicked(LocalDate day) {
    if (day.isBefore(mToday)) {
      return;
    }
    if (CalendarSelectionMode.Range.equals(mSelectionMode)
        && mFirstSelected != null && mLastSelected == null && !day.isBefore(mFirstSelected)) {
      // second tap of a range
      int nights = Days.daysBetween(mFirstSelected, day).getDays();
      if (mMaxSelectDates > 0 && nights > mMaxSelectDates) {
        if (mListener != null) {
          mListener.onError(ERROR_MAX_SELECT_DATES);
        }
        return;
      }
      mLastSelected = day;
    } else {
      mFirstSelected = day;
      mLastSelected = CalendarSelectionMode.Range.equals(mSelectionMode) ? null : day;
    }
    refresh();

    if (mListener != null) {
      mListener.onSelectedDayChange(this, day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
      mListener.onSelectedDayLong(toMillis(day));
    }
  }

  /**
   * Redraws the month on show and the selection.
   */
  private void refresh() {
    mToday = LocalDate.now();
    mTitleView.setText(mMonth.toString("MMMM yyyy", Locale.getDefault()));
    mPreviousView.setEnabled(mMonth.isAfter(mToday.withDayOfMonth(1)));
    mPreviousView.setTextColor(mPreviousView.isEnabled() ? COLOR_TEXT : COLOR_DISABLED);

    // Joda numbers Monday 1 to Sunday 7, java.util.Calendar Sunday 1 to Saturday 7.
    int firstWeekday = mMonth.getDayOfWeek() % DAYS_IN_WEEK + 1;
    int leadingBlanks = (firstWeekday - Calendar.getInstance().getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
    int daysInMonth = mMonth.dayOfMonth().getMaximumValue();
    LocalDate last = mLastSelected != null ? mLastSelected : mFirstSelected;

    for (int i = 0; i < mDayViews.length; i++) {
      TextView dayView = mDayViews[i];
      int dayOfMonth = i - leadingBlanks + 1;
      if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
        dayView.setText("");
        dayView.setTag(null);
        dayView.setBackground(null);
        dayView.setClickable(false);
        continue;
      }
      LocalDate day = mMonth.withDayOfMonth(dayOfMonth);
      boolean past = day.isBefore(mToday);
      boolean endpoint = day.equals(mFirstSelected) || day.equals(last);
      boolean inRange = mFirstSelected != null && day.isAfter(mFirstSelected) && day.isBefore(last);

      dayView.setText(String.valueOf(dayOfMonth));
      dayView.setTag(toMillis(day));
      dayView.setClickable(!past);
      dayView.setTypeface(day.equals(mToday) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
      dayView.setSelected(endpoint || inRange);
      if (endpoint) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(COLOR_SELECTED);
        dayView.setBackground(background);
        dayView.setTextColor(Color.WHITE);
      } else if (inRange) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(COLOR_IN_RANGE);
        dayView.setBackground(background);
        dayView.setTextColor(COLOR_TEXT);
      } else {
        dayView.setBackground(null);
        dayView.setTextColor(past ? COLOR_DISABLED : COLOR_TEXT);
      }
    }

    boolean awaitingSecondTap = CalendarSelectionMode.Range.equals(mSelectionMode)
        && mFirstSelected != null && mLastSelected == null;
    mTooltipView.setVisibility(awaitingSecondTap && mTooltipView.getText().length() > 0
        && findDayView(mFirstSelected) != null ? VISIBLE : GONE);
    requestLayout();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    positionTooltip();
  }

  /**
   * Centres the tooltip above the first selected day, kept inside this view.
   */
  private void positionTooltip() {
    TextView dayView = findDayView(mFirstSelected);
    if (mTooltipView.getVisibility() != VISIBLE || dayView == null) {
      return;
    }
    dayView.getDrawingRect(mTmpRect);
    offsetDescendantRectToMyCoords(dayView, mTmpRect);
    int margin = dp(TOOLTIP_MARGIN_DP);
    float x = mTmpRect.centerX() - mTooltipView.getWidth() / 2f;
    x = Math.max(margin, Math.min(x, getWidth() - mTooltipView.getWidth() - margin));
    mTooltipView.setTranslationX(x);
    mTooltipView.setTranslationY(Math.max(0, mTmpRect.top - mTooltipView.getHeight()));
  }

  private TextView findDayView(LocalDate day) {
    if (day == null) {
      return null;
    }
    Long millis = toMillis(day);
    for (TextView dayView : mDayViews) {
      if (millis.equals(dayView.getTag())) {
        return dayView;
      }
    }
    return null;
  }

  private static Long toMillis(LocalDate day) {
    return day.toDateTimeAtStartOfDay().getMillis();
  }

  private int dp(int value) {
    return Math.round(value * mDensity);
  }
}
