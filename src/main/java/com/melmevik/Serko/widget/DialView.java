/*
 * Shows a value as a tinted progress dial with a number counting up beside it, both sized from one
 * styled dimension. The constructor inflates the layout, finds the nested frames, bars and text,
 * and reads size, maximum and progress. setProgress cancels any running animators and resets bar
 * and text to 0, then doAnimate starts two animators. One drives the bar's progress and the other
 * counts the text up. The bar's max is twice mMaximum, so with maximum 100 the bar max is 200, and
 * a progress of 100 reaches only half its range.
 */
package com.melmevik.Serko.widget;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevik.Serko.R;

public class DialView extends FrameLayout {
    private Context context;

    protected FrameLayout dialOuterLayout;
    protected FrameLayout dialMiddleLayout;
    protected FrameLayout dialInnerLayout;

    protected ProgressBar dialBgBar;
    protected ProgressBar dialValueBar;
    private TextView dialValueText;

    protected int mDialSize;
    protected int mProgress;
    protected int mMaximum;
    protected int colorId;

    private ObjectAnimator objAnimation;
    private ValueAnimator valueAnimation;

    /**
     * Nine tints indexed by doAnimate in steps of ten units of progress; the largest index it
     * reads is 8.
     */
    private int[] colorIds = {R.color.dial_01, R.color.dial_02, R.color.dial_03,
            R.color.dial_04, R.color.dial_05, R.color.dial_06, R.color.dial_07,
            R.color.dial_08, R.color.dial_09};

    public DialView(Context context) {
        this(context, null);
    }

    public DialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.rating_dial, this);

        dialOuterLayout = (FrameLayout) findViewById(R.id.dial_outer_layout);
        dialMiddleLayout = (FrameLayout) findViewById(R.id.dial_middle_layout);
        dialInnerLayout = (FrameLayout) findViewById(R.id.dial_inner_layout);

        dialBgBar = (ProgressBar) findViewById(R.id.dial_bg_bar);
        dialValueBar = (ProgressBar) findViewById(R.id.dial_value_bar);

        dialValueText = (TextView) findViewById(R.id.dial_value_text);

        // In the layout editor the method returns before reading attributes, so no sizes are set
        // and mMaximum stays 0.
        if (isInEditMode()) return;

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialView);

        try {
            // Attribute indices: 0 = dial size, 1 = maximum, 2 = progress
            mDialSize = a.getDimensionPixelSize(0, -1);
            mProgress = a.getInt(2, 0);
            mMaximum = a.getInt(1, 100);

            // Integer arithmetic: a size of 130 px gives an outer height of 130 * 10 / 13 = 100
            // px, and the inner frame gets 65 px, half the size.
            dialOuterLayout.getLayoutParams().height = mDialSize * 10 / 13;
            dialOuterLayout.getLayoutParams().width = mDialSize;
            dialMiddleLayout.getLayoutParams().height = mDialSize;
            dialInnerLayout.getLayoutParams().height = mDialSize / 2;

            dialBgBar.getLayoutParams().height = mDialSize;
            dialValueBar.getLayoutParams().height = mDialSize;

            // Text size is in raw pixels, not sp; a 220 px dial gives 220 * 10 / 22 = 100 px text.
            dialValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mDialSize * 10 / 22));

            dialValueText.setText("0");

            dialValueBar.setProgress(0);
            // The bar max is kept at double the maximum here and again in setMaximum(int).
            dialValueBar.setMax(mMaximum * 2);
        } finally {
            a.recycle();
        }
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        // Rounds half up, so 2.5 becomes 3 and 2.4 becomes 2.
        setProgress(Math.round(progress));
    }

    /**
     * Resets the text colour and zeroes bar and text before animating, so calls that follow each
     * other never stack; zero or negative progress leaves the dial at 0 with no animation.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        cancelAnimations();
        dialValueText.setText("0");
        dialValueText.setTextColor(context.getResources().getColor(R.color.text_dark));

        dialValueBar.setProgress(0);
        if (progress > 0) {
            doAnimate(progress);
        }
    }

    public void setMaximum(float maximum) {
        setMaximum(Math.round(maximum));
    }

    public void setMaximum(int maximum) {
        // Only the bar max changes; a bar already animated is not rescaled.
        this.mMaximum = maximum;
        dialValueBar.setMax(this.mMaximum * 2);
    }

    /**
     * Clears both animators so a later setProgress or doAnimate starts fresh ones.
     */
    public void cancelAnimations() {
        if (objAnimation != null) {
            objAnimation.cancel();
            objAnimation = null;
        }
        if (valueAnimation != null) {
            valueAnimation.cancel();
            valueAnimation = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void doAnimate(int progress) {
        // Picks the tint by tens; for progress 35, i = 1, 2 and 3 pass the test 35 > i * 10,
        // ending on colorIds[2]; progress 10 or less keeps dial_01, and above 90 the loop stops at
        // i = 10 with colorIds[8].
        colorId = R.color.dial_01;
        int i = 1;
        while (i < 10 && progress > i * 10) {
            colorId = colorIds[i - 1];
            i++;
        }
        // A multiply value of 0xFF000000 zeroes the drawable's red, green and blue, and the add
        // value then replaces them with the chosen colour; alpha is left as it was.
        dialValueBar.getProgressDrawable().setColorFilter(new LightingColorFilter(0xFF000000,
                context.getResources().getColor(colorId)));
        if (objAnimation != null && objAnimation.isStarted()) {
            objAnimation.cancel();
            objAnimation = null;
        }
        objAnimation = ObjectAnimator.ofInt(dialValueBar, "progress", progress);
        objAnimation.setStartDelay(200);
        // The bar's duration grows with the value, so 35 takes 700 ms after the 200 ms delay. The
        // text always takes 500 ms, so the two finish together only at progress 25.
        objAnimation.setDuration(progress * 20);
        objAnimation.setInterpolator(new BounceInterpolator());

        if (valueAnimation != null && valueAnimation.isStarted()) {
            valueAnimation.cancel();
            valueAnimation = null;
        }
        valueAnimation = new ValueAnimator();
        valueAnimation.setStartDelay(200);
        // The start value is 0, so the evaluator's result equals end * fraction.
        valueAnimation.setObjectValues(0, progress);
        valueAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame shows the rounded Integer from the evaluator below as text.
                dialValueText.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        valueAnimation.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // The start value is not added back; this is correct only because the start set
                // above is 0.
                return Math.round((endValue - startValue) * fraction);
            }
        });
        valueAnimation.setDuration(500);
        valueAnimation.setInterpolator(new DecelerateInterpolator());

        objAnimation.start();
        valueAnimation.start();
    }
}
