/*
 * Stacks two centered images: one is rotated by an inflated animator, and the other plays an
 * AnimationDrawable on top of it. init builds both, binds the animator to the rotating image and
 * calls start, so the view animates as soon as it is constructed. start and cancel each act on
 * both animations together.
 */
package com.melmevik.Serko.widget.indicator.animations;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.melmevik.Serko.R;
import com.melmevik.Serko.widget.indicator.Animation;

public class FlightSpinAnimationView extends FrameLayout implements Animation {

    private AnimationDrawable mDrawable;
    private Animator mAnimator;

    private ImageView mSpinImageView;
    private ImageView mTextImageView;

    public FlightSpinAnimationView(final Context context) {
        this(context, null);
    }

    public FlightSpinAnimationView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlightSpinAnimationView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        // One layout params object is reused for both images, so both are wrapped and centered the
        // same way and overlap exactly.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        mSpinImageView = new ImageView(getContext());
        mSpinImageView.setImageResource(R.drawable.book_trip_indicator);
        addView(mSpinImageView, lp);

        // Added after the spinner, the text image is drawn above it by the FrameLayout.
        mTextImageView = new ImageView(getContext());
        mTextImageView.setImageResource(R.drawable.book_trip_text_000);
        addView(mTextImageView, lp);

        mAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.rotate_infinite3);
        mAnimator.setTarget(mSpinImageView);

        // The cast throws ClassCastException unless the resource inflates to an AnimationDrawable;
        // this drawable replaces the static image set a few lines above.
        mDrawable = (AnimationDrawable)ContextCompat.getDrawable(getContext(), R.drawable.book_trip_text_animation);
        mTextImageView.setImageDrawable(mDrawable);

        start();
    }

    @Override
    public void start() {
        if (mAnimator != null) {
            // Each image uses a hardware layer only between start and cancel; cancel sets it back
            // to no layer once its animation has stopped.
            mSpinImageView.setLayerType(LAYER_TYPE_HARDWARE, null);
            mAnimator.start();
        }

        if (mDrawable != null) {
            mTextImageView.setLayerType(LAYER_TYPE_HARDWARE, null);
            mDrawable.start();
        }
    }

    @Override
    public void cancel() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mSpinImageView.setLayerType(LAYER_TYPE_NONE, null);
        }

        if (mDrawable != null) {
            mDrawable.stop();
            mTextImageView.setLayerType(LAYER_TYPE_NONE, null);
        }
    }
}
