/*
 * Hosts one centered animated child that is chosen by style, and forwards start and cancel calls
 * to it. At construction the style is read from the IndicatorView XML attribute, mapped through
 * IndicatorStyle.valueOf, and the matching child is added. setIndicatorStyle later swaps that
 * child, cancelling the old one first. mAnimation and mAnimationView always hold the same child
 * object.
 */
package com.melmevik.Serko.widget.indicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melmevik.Serko.R;
import com.melmevik.Serko.widget.indicator.animations.BallPulseAnimationView;
import com.melmevik.Serko.widget.indicator.animations.FlightSpinAnimationView;

/**
 * Indicator view
 */
public class IndicatorView extends FrameLayout implements Animation {

    /**
     * The default is overwritten in init by the style read from attributes.
     */
    private IndicatorStyle mIndicatorStyle = IndicatorStyle.STYLE_5_BALL_PULSE;

    private View mAnimationView;

    /**
     * Holds the same object as mAnimationView, typed as Animation so start and cancel can be
     * forwarded without knowing the concrete class.
     */
    private Animation mAnimation;
    private int mWidth;
    private int mHeight;
    private int mMeasuredWidth;
    private int mMeasuredHeight;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }


    private void init(AttributeSet attrs, int defStyleAttr) {
        // Reads index 0 of the styleable, defaulting to 0, which valueOf maps to the ball pulse
        // style.
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.IndicatorView, defStyleAttr, 0);
        final int styleIndex = typedArray.getInt(0, 0);
        // Recycling here is fine because the value has already been copied into styleIndex.
        typedArray.recycle();
        mIndicatorStyle = IndicatorStyle.valueOf(styleIndex);

        // WRAP_CONTENT with CENTER gravity keeps the child at its own size, centered inside this
        // frame.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        if (mIndicatorStyle.equals(IndicatorStyle.STYLE_5_BALL_PULSE)) {
            final BallPulseAnimationView ballPulseView = new BallPulseAnimationView(getContext());
            addView(ballPulseView, params);
            mAnimation = ballPulseView;
            mAnimationView = ballPulseView;
        } else {
            final FlightSpinAnimationView flightSpinView = new FlightSpinAnimationView(getContext());
            addView(flightSpinView, params);
            mAnimation = flightSpinView;
            mAnimationView = flightSpinView;
        }
    }

    public void setIndicatorStyle(IndicatorStyle style) {
        // Rebuilds only when a child exists and the style actually changes, so passing the current
        // style does nothing.
        if (mAnimationView != null && !mIndicatorStyle.equals(style)) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // The old child is cancelled before it is removed so that it stops animating.
            mAnimation.cancel();
            removeView(mAnimationView);

            if (style.equals(IndicatorStyle.STYLE_5_BALL_PULSE)) {
                final BallPulseAnimationView ballPulseView = new BallPulseAnimationView(getContext());
                addView(ballPulseView, params);
                mAnimation = ballPulseView;
                mAnimationView = ballPulseView;
            } else {
                final FlightSpinAnimationView flightSpinView = new FlightSpinAnimationView(getContext());
                addView(flightSpinView, params);
                mAnimation = flightSpinView;
                mAnimationView = flightSpinView;
            }
        }

        // The style is recorded even when no child was rebuilt.
        mIndicatorStyle = style;
    }

    @Override
    public void start() {
        if (mAnimation != null)
            mAnimation.start();
    }

    @Override
    public void cancel() {
        if (mAnimation != null)
            mAnimation.cancel();
    }
}
