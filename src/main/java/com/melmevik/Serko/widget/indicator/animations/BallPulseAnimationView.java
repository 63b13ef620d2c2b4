/*
 * Shows a row of five dots that each run the same inflated animator, started 120 ms apart so the
 * motion travels from left to right. init builds the dots and starts their animators straight
 * away. A listener on the last dot's animator reruns the whole staggered sequence each time that
 * animator ends normally. start and cancel rerun or stop every animator together, using the
 * mAnimators and mImageViews arrays, which are both indexed by dot.
 */
package com.melmevik.Serko.widget.indicator.animations;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmevik.Serko.R;
import com.melmevik.Serko.widget.indicator.Animation;

public class BallPulseAnimationView extends LinearLayout implements Animation {

    /**
     * Size of each dot's slot in dp; init scales it by display density, so at density 2.0 a slot
     * is 80 by 60 pixels.
     */
    private static final int DEFAULT_WIDTH = 40;

    private static final int DEFAULT_HEIGHT = 30;

    private ImageView[] mImageViews;
    private Animator[] mAnimators;

    private int mBallWidth;
    private int mBallHeight;

    /**
     * Number of dots; init sizes both arrays from it and every loop here indexes them up to it, so
     * the arrays and this count must agree.
     */
    private int mBalls = 5;

    public BallPulseAnimationView(final Context context) {
        this(context, null);
    }

    public BallPulseAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BallPulseAnimationView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        Resources res = this.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        mBallWidth = (int) (DEFAULT_WIDTH * dm.density);
        mBallHeight = (int) (DEFAULT_HEIGHT * dm.density);

        this.setOrientation(HORIZONTAL);
        this.setLayerType(LAYER_TYPE_HARDWARE, null);

        mAnimators = new Animator[mBalls];
        mImageViews = new ImageView[mBalls];

        // Each dot sits centered in its own wrapper layout; the wrapper takes the fixed slot size
        // with weight 1, so spare width in the row is shared evenly among slots while the dot
        // keeps its drawable's size.
        for (int i = 0; i < mBalls; ++i) {
            LinearLayout layout = new LinearLayout(getContext()); // Create a new layout
            ImageView dot = new ImageView(getContext());          // Create a new dot
            dot.setScaleType(ImageView.ScaleType.FIT_CENTER);
            dot.setImageResource(R.drawable.shape_circle);
            dot.setLayerType(LAYER_TYPE_HARDWARE, null);
            layout.addView(dot, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)); // Add the dot to a new layout
            layout.setGravity(Gravity.CENTER);
            this.addView(layout, new LinearLayout.LayoutParams(mBallWidth, mBallHeight, 1));

            mImageViews[i] = dot;
            mAnimators[i] = AnimatorInflater.loadAnimator(getContext(), R.animator.scale_infinite);

            // Only the last dot's animator gets the restart listener, since it has the longest
            // start delay and its end is taken as the end of a full pass.
            if (i == mBalls - 1) {
                mAnimators[i].addListener(new Animator.AnimatorListener() {
                    // Animator.cancel reports onAnimationCancel before onAnimationEnd; this flag
                    // lets that end skip the restart, and it is cleared so a later normal end
                    // restarts the sequence again.
                    private boolean mCancelled;

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mCancelled) {
                            mCancelled = false;
                            return;
                        }
                        for (int j = 0; j < mBalls; ++j) {
                            mAnimators[j].setStartDelay((j + 1) * 120);
                            mAnimators[j].start();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mCancelled = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            mAnimators[i].setTarget(dot);
            // Delay is (i + 1) * 120 ms, so it runs from 120 ms for the first dot up to 600 ms for
            // the fifth.
            mAnimators[i].setStartDelay((i + 1) * 120);
            mAnimators[i].start();
        }
    }

    @Override
    public void start() {
        if (mAnimators == null) {
            return;
        }

        for (int i = 0; i < mBalls; ++i) {
            // The target is set again before each start so every animator drives the dot at its
            // own index.
            mAnimators[i].setTarget(mImageViews[i]);
            mAnimators[i].setStartDelay((i + 1) * 120);
            mAnimators[i].start();
        }
    }

    @Override
    public void cancel() {
        if (mAnimators == null) {
            return;
        }

        for (int i = 0; i < mBalls; ++i) {
            // The Animator is stopped by its own cancel; clearAnimation only clears any view
            // Animation left on the dot.
            mAnimators[i].cancel();
            mImageViews[i].clearAnimation();
        }
    }
}
