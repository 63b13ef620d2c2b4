/*
 * Reacts to the forward scroll built by LayoutAnimator and later reverses it. While scrolling, a
 * spacer is shown and touch scrolling is blocked. When the scroll ends, the tapped field's title
 * and hint are copied into the shared editable section, which fades in while the scroll view fades
 * out, and the end of that fade focuses the input and shows the keyboard. A back stack listener
 * registered at that point undoes all this on the next back stack change: it hides the keyboard,
 * swaps the views back and scrolls to the offset saved in the scroll view's tag, and touch is
 * unblocked when that scroll finishes.
 */
package com.melmevik.Serko.views.customview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;

public class SuggestionAnimatorListener implements Animator.AnimatorListener {

    private Activity that;
    private TextView mInput;
    /**
     * A boxed flag read by the touch listener on each touch; the constructor assigns it before
     * returning, so no touch sees null.
     */
    private Boolean mIsBlockedScrollView;
    private FrameLayout mScrollSpacer;
    private FrameLayout mButtonLayout;
    private LinearLayout mEditable;
    private LinearLayout mEditableSection;
    private ScrollView mScrollViewLayout;
    private View mView;
    private FadeoutAnimationListener mFadeoutAnimationListener;
    private Animation mFadeoutAnimation;

    public SuggestionAnimatorListener(Activity that, View view, CustomLayoutContainer layouts) {

        this.that = that;
        this.mView = view;

        mScrollSpacer = layouts.scrollSpacer;
        mEditable = layouts.editable;
        mEditableSection = layouts.editableSection;
        mScrollViewLayout = layouts.scrollViewLayout;

        // Returning true consumes the touch so the ScrollView cannot scroll; the flag is read at
        // touch time, so later assignments take effect at once.
        mScrollViewLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Disable scrollview scrolling through touch
                return mIsBlockedScrollView;
            }
        });

        mIsBlockedScrollView = layouts.isBlockedScrollView;
        mButtonLayout = layouts.buttonLayout;
        mInput = layouts.input;

        mFadeoutAnimationListener = new FadeoutAnimationListener();
        // One fade-out instance is loaded and reused, so its listener fires after each scroll view
        // fade started from onAnimationEnd.
        mFadeoutAnimation = AnimationUtils.loadAnimation(that, R.anim.fade_out);
        mFadeoutAnimation.setAnimationListener(mFadeoutAnimationListener);
    }

    @Override
    public void onAnimationStart(Animator arg0) {

        // Block scrollview from being scrolled through touch
        mScrollSpacer.setVisibility(View.VISIBLE);
        // This stays true until ResetAnimatorListener clears it after the scroll-back animation.
        mIsBlockedScrollView = true;
    }

    @Override
    public void onAnimationCancel(Animator arg0) {
    }

    @Override
    public void onAnimationRepeat(Animator arg0) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {

        // Copy title and input textview from inflated input field layout:
        ((TextView) mEditable.findViewById(R.id.view_book_trip_title))
                .setText(((TextView) mView.findViewById(R.id.view_book_trip_title)).getText());
        ((TextView) mEditable.findViewById(R.id.view_book_trip_input))
                .setHint(((TextView) mView.findViewById(R.id.view_book_trip_input)).getHint());
        ((TextView) mEditable.findViewById(R.id.view_book_trip_input)).setText("");

        // Set active_field (id of clicked fields outerlayout) and
        // make text autosuggest visible
        mEditableSection.setTag(mView.getId());
        mEditableSection.startAnimation(
                AnimationUtils.loadAnimation(that, R.anim.fade_in));
        mEditableSection.setVisibility(View.VISIBLE);

        // Fading out with mFadeoutAnimation delays focus and the keyboard until the fade ends; the
        // back stack listener added next captures the saved scroll offset when it is built.
        mScrollViewLayout.startAnimation(mFadeoutAnimation);
        mScrollViewLayout.setVisibility(View.GONE);

        ((AppCompatActivity) that)
                .getSupportFragmentManager()
                .addOnBackStackChangedListener(new BackstackListener());

    }

    /**
     * Ends the block started in onAnimationStart once the scroll has returned to its saved offset.
     */
    class ResetAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator arg0) {
        }

        @Override
        public void onAnimationCancel(Animator arg0) {
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {
        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            mScrollSpacer.setVisibility(View.GONE);
            mIsBlockedScrollView = false;
        }
    }

    class FadeoutAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            //Show keyboard
            mInput.requestFocus();
            UtilsApp.showKeyboard(that);
        }
    }

    class BackstackListener implements FragmentManager.OnBackStackChangedListener {

        public ObjectAnimator scrollAnimatorReset;

        public BackstackListener() {
            // The tag must hold the Integer saved by LayoutAnimator; the cast unboxes it and fails
            // if the tag is unset.
            scrollAnimatorReset = ObjectAnimator.ofInt(mScrollViewLayout, "scrollY", (int) mScrollViewLayout.getTag());

            scrollAnimatorReset.addListener(new ResetAnimatorListener());
            scrollAnimatorReset.setDuration(400);
        }

        @Override
        public void onBackStackChanged() {
            // The listener removes itself before doing anything else, so the restore runs once;
            // the next forward animation registers a fresh listener.
            System.out.println(getClass().getName() + ", tripFieldBackstackListener onBackStackChanged()");

            // Remove listener to avoid unwanted scrollAnimatorReset
            ((AppCompatActivity) that).getSupportFragmentManager().removeOnBackStackChangedListener(this);
            UtilsApp.hideKeyboard(that, mEditable.findViewById(R.id.view_book_trip_input));
            mScrollViewLayout.setVisibility(View.VISIBLE);

            mEditableSection.startAnimation(
                    AnimationUtils.loadAnimation(that, R.anim.fade_out));
            mEditableSection.setVisibility(View.GONE);

            mButtonLayout.startAnimation(
                    AnimationUtils.loadAnimation(that, R.anim.fade_in));
            mButtonLayout.setVisibility(View.VISIBLE);

            // When this scroll back ends, ResetAnimatorListener hides the spacer and re-enables
            // touch scrolling.
            scrollAnimatorReset.start();
        }
    }

}
