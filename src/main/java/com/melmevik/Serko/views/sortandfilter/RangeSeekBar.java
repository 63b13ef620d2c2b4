/*
 * Draws a bar with two draggable thumbs and turns touches into a selected sub-range. The selection
 * lives only in mNormalizedMin and mNormalizedMax; normalizedToScreen maps them to pixels for
 * drawing, hit testing and tooltips, and normalizedToValue maps them to reported values. A press
 * picks a thumb through evalPressedThumb, movement past the touch slop starts a drag, and
 * trackTouchEvent clamps the new fraction so min never passes max before telling the listener.
 * Every change redraws and moves the tooltips, and onLayout posts another tooltip update because
 * positions depend on the laid-out width.
 */
package com.melmevik.Serko.views.sortandfilter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melmevik.Serko.widget.TooltipView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Bar with two thumbs that pick a sub-range of [absoluteMin, absoluteMax]. Values are reported as
 * BigDecimal with two decimals, e.g. 4.30, while a thumb moves. Optional tooltips follow the
 * thumbs and show their values.
 */
public class RangeSeekBar extends View {

    private static final int COLOR_BAR = Color.parseColor("#D8D8D8");
    private static final int COLOR_RANGE = Color.parseColor("#24A8FC");
    private static final int COLOR_THUMB = Color.WHITE;
    private static final float THUMB_RADIUS_DP = 12f;
    private static final float BAR_HEIGHT_DP = 4f;
    private static final int VALUE_SCALE = 2;

    private enum Thumb {
        MIN, MAX
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final int[] mLocation = new int[2];
    private final int[] mTooltipParentLocation = new int[2];

    /**
     * Pixel sizes from the dp constants times screen density, e.g. density 2 gives a 24 px radius
     * and an 8 px bar.
     */
    private float mThumbRadius;
    private float mBarHeight;
    /**
     * A pressed thumb ignores ACTION_MOVE until the finger is this far from the down point, so
     * jitter during a press does not move it.
     */
    private int mTouchSlop;

    private float mAbsoluteMin = 0f;
    private float mAbsoluteMax = 100f;
    /**
     * Selected values as fractions of the range, 0 at absoluteMin and 1 at absoluteMax.
     */
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;

    /**
     * Null when no thumb is held; also picks which thumb is drawn in the pressed colour.
     */
    private Thumb mPressedThumb = null;
    private float mDownX;
    private boolean mIsDragging;

    private TooltipView mTooltipMin;
    private TooltipView mTooltipMax;

    private OnRangeSeekBarChangeListener mListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = THUMB_RADIUS_DP * density;
        mBarHeight = BAR_HEIGHT_DP * density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFocusable(true);
    }

    /**
     * Sets the whole range. The selection is kept as fractions, so call the selected value setters
     * afterwards; a new bar selects the whole range.
     */
    public void setRangeValues(float min, float max) {
        mAbsoluteMin = min;
        mAbsoluteMax = max;
        invalidate();
        updateTooltips();
    }

    public void setSelectedMinValue(float value) {
        setNormalizedMinValue(valueToNormalized(value, 0d));
    }

    public void setSelectedMaxValue(float value) {
        setNormalizedMaxValue(valueToNormalized(value, 1d));
    }

    public void setTooltipMin(TooltipView tooltip) {
        mTooltipMin = tooltip;
        updateTooltips();
    }

    public void setTooltipMax(TooltipView tooltip) {
        mTooltipMax = tooltip;
        updateTooltips();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Falls back to 200 px when the parent sets no width limit.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // One thumb diameter plus vertical padding, cut down to an AT_MOST limit and replaced by
        // an EXACTLY size, e.g. radius 24 and no padding give 48, and AT_MOST 40 gives 40.
        int height = (int) (mThumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The tooltips change their own layout params, which must not happen inside this pass.
        post(new Runnable() {
            @Override
            public void run() {
                updateTooltips();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = normalizedToScreen(mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);

        // whole bar
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_BAR);
        // The bar is inset by the thumb radius on both sides, the same span normalizedToScreen
        // uses, so a thumb at either end stays fully inside the view.
        mRect.set(getPaddingLeft() + mThumbRadius, centerY - mBarHeight / 2,
                getWidth() - getPaddingRight() - mThumbRadius, centerY + mBarHeight / 2);
        canvas.drawRoundRect(mRect, mBarHeight / 2, mBarHeight / 2, mPaint);

        // selected part
        mPaint.setColor(COLOR_RANGE);
        // Keeps the bar's top and bottom already in mRect; only the horizontal bounds move to the
        // thumbs.
        mRect.left = minX;
        mRect.right = maxX;
        canvas.drawRect(mRect, mPaint);

        drawThumb(canvas, minX, centerY, Thumb.MIN.equals(mPressedThumb));
        drawThumb(canvas, maxX, centerY, Thumb.MAX.equals(mPressedThumb));
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        // The stroke is centred on the circle, so its outer edge sits at thumbRadius minus a
        // quarter bar height, e.g. radius 24 and bar 8 give a circle of 20, a stroke of 4 and an
        // outer edge at 22.
        float radius = mThumbRadius - mBarHeight / 2;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(pressed ? COLOR_RANGE : COLOR_THUMB);
        canvas.drawCircle(x, y, radius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mBarHeight / 2);
        mPaint.setColor(COLOR_RANGE);
        canvas.drawCircle(x, y, radius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no touches.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mPressedThumb = evalPressedThumb(mDownX);
                if (mPressedThumb == null) {
                    // A press away from both thumbs gets the default View handling and starts no
                    // drag.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                invalidate();
                mIsDragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while a thumb is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != null) {
                    if (!mIsDragging && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                        mIsDragging = true;
                    }
                    if (mIsDragging) {
                        trackTouchEvent(event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPressedThumb != null) {
                    // The release position is always applied, even without a drag, so a tap on a
                    // thumb moves it to the tap point.
                    trackTouchEvent(event);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Both release and cancel end the press.
                mIsDragging = false;
                mPressedThumb = null;
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    private void trackTouchEvent(MotionEvent event) {
        double value = screenToNormalized(event.getX());
        // Comparing before and after keeps the listener quiet when clamping leaves the values
        // unchanged, e.g. pushing the min thumb further against the max thumb.
        double minBefore = mNormalizedMin;
        double maxBefore = mNormalizedMax;
        if (Thumb.MIN.equals(mPressedThumb)) {
            setNormalizedMinValue(value);
        } else if (Thumb.MAX.equals(mPressedThumb)) {
            setNormalizedMaxValue(value);
        }
        if (mListener != null && (minBefore != mNormalizedMin || maxBefore != mNormalizedMax)) {
            mListener.onRangeSeekBarValuesChanged(this, normalizedToValue(mNormalizedMin),
                    normalizedToValue(mNormalizedMax));
        }
    }

    /**
     * Returns the thumb under x, or null. When both thumbs sit on each other the one that can
     * still move is taken: MIN if they are at the right end, MAX otherwise.
     */
    private Thumb evalPressedThumb(float touchX) {
        // A thumb counts as hit within 1.5 radii of its centre, e.g. within 36 px for a 24 px
        // radius.
        boolean minHit = Math.abs(touchX - normalizedToScreen(mNormalizedMin)) <= mThumbRadius * 1.5f;
        boolean maxHit = Math.abs(touchX - normalizedToScreen(mNormalizedMax)) <= mThumbRadius * 1.5f;
        if (minHit && maxHit) {
            // At the right end the max thumb can move no further right, so the min thumb is given
            // to the press.
            return mNormalizedMax >= 1d ? Thumb.MIN : Thumb.MAX;
        } else if (minHit) {
            return Thumb.MIN;
        } else if (maxHit) {
            return Thumb.MAX;
        }
        return null;
    }

    private void setNormalizedMinValue(double value) {
        // Limited first by the max thumb, then to [0, 1], e.g. 0.8 with max 0.6 gives 0.6.
        mNormalizedMin = Math.max(0d, Math.min(1d, Math.min(value, mNormalizedMax)));
        invalidate();
        updateTooltips();
    }

    private void setNormalizedMaxValue(double value) {
        // Limited first by the min thumb, then to [0, 1], e.g. 0.2 with min 0.3 gives 0.3, and 1.4
        // gives 1.
        mNormalizedMax = Math.max(0d, Math.min(1d, Math.max(value, mNormalizedMin)));
        invalidate();
        updateTooltips();
    }

    private void updateTooltips() {
        updateTooltip(mTooltipMin, mNormalizedMin);
        updateTooltip(mTooltipMax, mNormalizedMax);
    }

    /**
     * Centres the tooltip over the thumb, in the coordinates of the tooltip's parent, and shows
     * the thumb's value without trailing zeros.
     */
    private void updateTooltip(TooltipView tooltip, double normalized) {
        if (tooltip == null) {
            return;
        }
        // A tooltip sharing this view's parent is offset by getLeft; any other parent is offset by
        // the difference of both window positions.
        int offset = getLeft();
        if (tooltip.getParent() instanceof View && tooltip.getParent() != getParent()) {
            getLocationInWindow(mLocation);
            ((View) tooltip.getParent()).getLocationInWindow(mTooltipParentLocation);
            offset = mLocation[0] - mTooltipParentLocation[0];
        }
        tooltip.setCenterX(offset + (int) normalizedToScreen(normalized));
        // e.g. 4.30 shows as 4.3 and 10.00 as 10; toPlainString avoids the exponent form that
        // stripTrailingZeros yields for 10.
        tooltip.setText(normalizedToValue(normalized).stripTrailingZeros().toPlainString());
    }

    private BigDecimal normalizedToValue(double normalized) {
        // Linear map onto the range, e.g. range 0 to 100 and 0.043 give 4.3, then scaled to 4.30
        // with half-up rounding.
        double value = mAbsoluteMin + normalized * (mAbsoluteMax - mAbsoluteMin);
        return BigDecimal.valueOf(value).setScale(VALUE_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A range of one value has no fractions: the thumb then goes to whenEmpty, its own end.
     */
    private double valueToNormalized(float value, double whenEmpty) {
        if (mAbsoluteMax - mAbsoluteMin == 0f) {
            return whenEmpty;
        }
        // The result is clamped, e.g. range 10 to 20 and value 25 give 1.5, stored as 1.
        return Math.max(0d, Math.min(1d, (value - mAbsoluteMin) / (double) (mAbsoluteMax - mAbsoluteMin)));
    }

    private float normalizedToScreen(double normalized) {
        float padding = getPaddingLeft() + mThumbRadius;
        float width = getWidth() - padding - getPaddingRight() - mThumbRadius;
        // e.g. width 300, no padding and radius 24 give a 252 px span, so 0.5 lands at 24 + 126 =
        // 150.
        return (float) (padding + normalized * width);
    }

    private double screenToNormalized(float screenX) {
        float padding = getPaddingLeft() + mThumbRadius;
        float width = getWidth() - padding - getPaddingRight() - mThumbRadius;
        // Before layout the width is 0 and the span is negative, so 0 is returned instead of
        // dividing by it.
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (screenX - padding) / width));
    }

    /**
     * Told of every change a thumb drag makes to the selection.
     */
    public interface OnRangeSeekBarChangeListener {
        /**
         * Both values carry two decimals, computed from the fractions after clamping.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, BigDecimal minValue, BigDecimal maxValue);
    }
}
