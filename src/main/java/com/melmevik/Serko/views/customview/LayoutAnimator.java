/*
 * Scrolls the booking ScrollView to a target offset over 400 ms while fading out the action
 * button, and adds a back stack entry so Back can undo the change. The attached
 * SuggestionAnimatorListener swaps in the input section when the scroll ends.
 */
package com.melmevik.Serko.views.customview;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.melmevik.Serko.R;

public class LayoutAnimator {

    private FrameLayout mButtonLayout;
    private Activity that;
    private ObjectAnimator mScrollAnimator;

    public LayoutAnimator(Activity that, View view, float targetY, CustomLayoutContainer layouts) {

        this.that = that;
        mButtonLayout = layouts.buttonLayout;

        SuggestionAnimatorListener animatorListener = new SuggestionAnimatorListener(that, view, layouts);

        // Saves the current scroll offset in the view's tag, which the back stack listener later
        // reads to scroll back.
        layouts.scrollViewLayout.setTag(layouts.scrollViewLayout.getScrollY());
        mScrollAnimator = ObjectAnimator.ofInt(layouts.scrollViewLayout, "scrollY", (int) targetY);
        mScrollAnimator.removeAllListeners();
        mScrollAnimator.addListener(animatorListener);
        mScrollAnimator.setDuration(400);
    }

    public void startAnimation() {

        // After starting the scroll, an empty transaction is committed that only adds the
        // "InputField" back stack entry; popping it triggers the restore in
        // SuggestionAnimatorListener.
        mScrollAnimator.start();

        ((AppCompatActivity) that)
                .getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack("InputField")
                .commit();

        // Fadeout action button as autosuggest is displayed
        if (mButtonLayout != null) {

            mButtonLayout.startAnimation(
                    AnimationUtils.loadAnimation(that, R.anim.fade_out));
            mButtonLayout.setVisibility(View.GONE);

        }

    }
}
