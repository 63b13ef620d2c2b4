/*
 * A titled slider that picks a time of day in 30-minute steps and shows it in a tooltip that
 * follows the thumb. Slider progress is the number of steps since midnight. onProgressChanged
 * turns the progress into milliseconds, updates the tooltip's text and position, and reports the
 * milliseconds to the listener. setTime goes the other way: it rounds a millisecond offset up to a
 * whole step and moves the slider, waiting for the next layout if the slider is not yet shown.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;

import org.joda.time.LocalDateTime;

public class TimeSliderView extends FrameLayout {

  private static final String KEY = "time_slider_view";

  /**
   * One slider step is 30 minutes. In setTime, adding 29 before integer division by 30 makes the
   * division round up instead of down.
   */
  private static final int SEEKBAR_INCREMENT_MINUTES = 30;
  private static final int SEEKBAR_ADJUST_MINUTES = 29;

  public TimeSliderView(Context context) {
    this(context, null);
  }

  public TimeSliderView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TimeSliderView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  @Override
  protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
    final SparseArray<Parcelable> childrenStates = new SparseArray<>();
    super.dispatchSaveInstanceState(childrenStates);
    final Bundle bundle = new Bundle();
    bundle.putSparseParcelableArray(KEY, childrenStates);
    container.put(getId(), bundle);
  }

  @Override
  protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
    final Bundle bundle = (Bundle) container.get(getId());
    final SparseArray<Parcelable> childrenStates = bundle.getSparseParcelableArray(KEY);
    super.dispatchRestoreInstanceState(childrenStates);
  }

  private View mRootView;

  private CharSequence mTitleText;
  /**
   * Used only to format the tooltip. Each progress change resets it to midnight of its date and
   * then adds the step minutes.
   */
  private LocalDateTime mNow = LocalDateTime.now();
  private Long mTime = 0L;

  private TextView mTitleView;
  private TooltipView mTooltip;
  private SeekBar mSeekBar;

  private OnTimeSliderChangeListener mListener;

  private void init(AttributeSet attrs, int defStyle) {
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TimeSliderView, defStyle, 0);

    mTitleText = a.getString(0);

    a.recycle();

    // Load layout
    LayoutInflater inflater = LayoutInflater.from(getContext());
    mRootView = inflater.inflate(R.layout.view_time_slider, null);
    addView(mRootView);

    // Get views
    setUpSeekBar();

    mTitleView = (TextView) mRootView.findViewById(R.id.seekbar_title);
    mTitleView.setText(mTitleText);
  }

  private void setUpSeekBar() {
    mTooltip = (TooltipView) mRootView.findViewById(R.id.tooltip);
    mSeekBar = (SeekBar) mRootView.findViewById(R.id.seekbar_slider);
    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Example: progress 5 gives 150 minutes and mTime of 9,000,000 ms, and mNow becomes 02:30
        // on its date.
        int incrementMinutes = progress * SEEKBAR_INCREMENT_MINUTES;
        mTime = incrementMinutes * 60L * 1000L;
        mNow = mNow.withMillisOfDay(0).plusMinutes(incrementMinutes);

        // The tooltip is centred on the thumb's bounds so it sits over the thumb.
        Rect thumb = seekBar.getThumb().getBounds();
        mTooltip.setCenterX(thumb.centerX());
        mTooltip.setText(UtilsApp.dtfTime.print(mNow) + UtilsApp.dtfAmPm.print(mNow));
        if (mListener != null) {
          mListener.onTimeSliderChanged(mTime);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Dragging has ended, so the tooltip is centred again on the thumb's final position.
        Rect thumb = seekBar.getThumb().getBounds();
        mTooltip.setCenterX(thumb.centerX());
      }

    });
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

  }

  public Long getTime() {
    return mTime;
  }

  public void setTime(Long time) {
    // Round up to the next slider step
    long minutes = (time / 1000 / 60 + SEEKBAR_ADJUST_MINUTES) / SEEKBAR_INCREMENT_MINUTES * SEEKBAR_INCREMENT_MINUTES;
    mTime = minutes * 60 * 1000;

    if (mSeekBar != null) {
      // Progress is the step count, so 90 minutes gives progress 3.
      int progress = (int) (mTime / 1000 / 60 / SEEKBAR_INCREMENT_MINUTES);
      if (mSeekBar.isShown()) {
        // Setting the progress also fires onProgressChanged, which recomputes mTime and notifies
        // the listener.
        mSeekBar.setProgress(progress);
      } else {
        // When the slider is not on screen, the progress is applied at its next layout change. The
        // listener then removes itself, so it runs only once.
        mSeekBar.addOnLayoutChangeListener(new OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            mSeekBar.setProgress(progress);
            mSeekBar.removeOnLayoutChangeListener(this);
          }
        });
      }
    }
  }

  public interface OnTimeSliderChangeListener {
    void onTimeSliderChanged(Long time);
  }

  public void setOnTimeSliderChangeListener(OnTimeSliderChangeListener listener) {
    mListener = listener;
  }
}
