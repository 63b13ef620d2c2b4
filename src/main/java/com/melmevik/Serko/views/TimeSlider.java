/*
 * Drives a SeekBar-based time-of-day picker in which each progress step is a 30-minute slot
 * counted from midnight, and the static helpers convert between a Time and that step count. The
 * constructor looks up the bubble, triangle, title and slider views inside the given layout, then
 * installs a change listener. On every progress change that listener first notifies the
 * SeekListener, then moves the bubble and its triangle over the thumb and rewrites the bubble text
 * from the shared LocalDateTime field.
 */
package com.melmevik.Serko.views;

import android.graphics.Rect;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Time;
import com.melmevik.Serko.core.UtilsApp;

import org.joda.time.LocalDateTime;

public class TimeSlider {

    public static final int SEEKBAR_INCREMENT_MINUTES = 30;
    public static final int PROGRESS_MAX_VALUE = 95;

    public enum SliderType {
        LEAVING, RETURNING
    }

    /**
     * Reused scratch value whose date is irrelevant, since each progress change resets it to
     * midnight before adding minutes.
     */
    private LocalDateTime dt = new LocalDateTime();

    private SeekListener mListener;

    public TextView seekbarTitle;
    public TextView seekbarBubbleTime;
    public TextView seekbarBubbleTimeAmPm;
    public RelativeLayout seekbarBubbleLayout;
    public RelativeLayout seekbarBubbleTriangle;
    public SeekBar seekbarSlider;

    /**
     * With 30-minute steps, a max of 47 makes the last step 47 * 30 = 1410 minutes, which is
     * 23:30.
     */
    private int seekbarMaxSize = 47;

    public TimeSlider(RelativeLayout sliderLayout, String title, SeekListener listener) {

        this.mListener = listener;

        final float scale = sliderLayout.getContext().getResources().getDisplayMetrics().density;
        // A 6 dp negative margin converted to pixels, so density 2.0 gives -12; it pulls the
        // triangle, laid out below the bubble, up so it overlaps the bubble's bottom.
        final int dpAsPixels = (int) (scale * -6);

        seekbarBubbleLayout = (RelativeLayout) sliderLayout.findViewById(R.id.seekbar_bubble_layout);
        seekbarBubbleTime = (TextView) sliderLayout.findViewById(R.id.seekbar_bubble_time);
        seekbarBubbleTimeAmPm = (TextView) sliderLayout.findViewById(R.id.seekbar_bubble_time_ampm);
        seekbarBubbleTriangle = (RelativeLayout) sliderLayout.findViewById(R.id.seekbar_bubble_triangle);
        seekbarTitle = (TextView) sliderLayout.findViewById(R.id.seekbar_title);
        seekbarSlider = (SeekBar) sliderLayout.findViewById(R.id.seekbar_slider);

        seekbarSlider.setMax(seekbarMaxSize);
        seekbarTitle.setText(title);
        seekbarSlider.setId(UtilsApp.generateViewId());

        seekbarSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The listener is told before any layout or text change, for user drags and
                // programmatic changes alike, since fromUser is ignored.
                mListener.progressChanged(seekBar, progress);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                Rect thumbRect = seekBar.getThumb().getBounds();
                // The bubble is centred on the thumb; for example, thumb centre 30 and bubble
                // width 100 give left -20, which is clamped to 0 below.
                int tickMarkLeft = thumbRect.centerX() - (seekbarBubbleLayout.getWidth() / 2);
                int tickMarkRight = thumbRect.centerX() + (seekbarBubbleLayout.getWidth() / 2);

                if (tickMarkLeft < 0) {
                    tickMarkLeft = 0;
                }

                // When the centred bubble would pass the bar's right end, it is right-aligned to
                // the bar so it stays within the bar's width.
                if (tickMarkRight < seekBar.getWidth()) {
                    params.setMargins(tickMarkLeft, 0, 0, 0);
                } else {
                    params.setMargins(seekBar.getWidth() - seekbarBubbleLayout.getWidth(), 0, 0, 0);
                }

                seekbarBubbleLayout.setLayoutParams(params);

                // The triangle is centred on the thumb with no clamping and sits below the bubble,
                // raised by dpAsPixels.
                params2.setMargins(thumbRect.centerX() - (seekbarBubbleTriangle.getWidth() / 2), dpAsPixels, 0, 0);
                params2.addRule(RelativeLayout.BELOW, seekbarBubbleLayout.getId());
                seekbarBubbleTriangle.setLayoutParams(params2);

                // Resetting to midnight keeps changes from accumulating; progress 17 gives 17 * 30
                // = 510 minutes, that is 8:30.
                dt = dt.withMillisOfDay(0);
                dt = dt.plusMinutes(seekbarSlider.getProgress() * SEEKBAR_INCREMENT_MINUTES);

                seekbarBubbleTime.setText(UtilsApp.dtfTime.print(dt));
                seekbarBubbleTimeAmPm.setText(UtilsApp.dtfAmPm.print(dt).toUpperCase());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    public interface SeekListener {
        void progressChanged(SeekBar view, int progress);
    }

    /**
     * For whole slots this is the inverse of calcProgressToMinutes; 8:45 gives 8 * 60 / 30 = 16
     * plus 45 / 30 = 1, so 17, and minutes are truncated to the earlier half hour.
     */
    public static int calcTimeToProgress(Time time) {
        return calcHoursToProgress(time.hours) + calcMinsToProgress(time.minutes);
    }

    private static int calcHoursToProgress(int hours) {
        return hours * 60 / SEEKBAR_INCREMENT_MINUTES;
    }

    private static int calcMinsToProgress(int mins) {
        return mins / SEEKBAR_INCREMENT_MINUTES;
    }

    /**
     * Minutes after midnight for a step, so 17 gives 510.
     */
    public static int calcProgressToMinutes(int progress) {
        return progress * SEEKBAR_INCREMENT_MINUTES;
    }

}
