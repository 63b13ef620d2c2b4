/*
 * Shows a stack of ad cards, each an offers item layout holding a PublisherAdView whose request
 * comes from a CustomAd built from the current bookings. The first card is added in
 * onActivityCreated and scaled; when that animation ends, postAnimation drops the oldest list
 * entry and, unless the last request failed, adds the next card behind the front one. When a
 * card's ad loads, the card behind is dimmed and the front card's close button removes the front
 * card and animates the next, restarting the cycle. A failed load shows a no-offers text and
 * removes the card waiting behind; onDestroy destroys the ad views of all cards still listed.
 */
package com.melmevik.Serko.fragments.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.CustomAd;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class OffersFragment extends BaseFragment {

    private Activity activity;
    private ViewGroup mRootView;
    private ImageView mBtnClose;
    private LayoutInflater mLayoutInflater;
    private ViewGroup mContainer;
    private ProgressBar mProgressBar;

    private RelativeLayout mTopLayout;
    private RelativeLayout mOffersListLayout;
    /**
     * Index 0 is the front card and index 1 the card loading behind it; new cards are added at
     * view index 0 so they are drawn beneath the earlier ones.
     */
    private List<FrameLayout> mLayoutArray = new ArrayList<>();
    private boolean startedByNotification;

    private ScaleAnimation mScaleAnimation;
    private float mWindowHeight;
    private float mWindowWidth;

    // Set when an ad request failed; no further ad screens are added then
    private boolean hasFailed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mWindowHeight = metrics.heightPixels * 0.65f / metrics.density;
        mWindowWidth = metrics.widthPixels * 0.8f / metrics.density;
        // Scales from 100% to 105% around the horizontal centre and a point 0.9 card heights above
        // the top edge, so the card grows and moves down by 0.045 of its height; it starts after
        // 600 ms, lasts 300 ms and keeps its end state.
        mScaleAnimation = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, -0.9f);
        mScaleAnimation.setFillAfter(true);
        mScaleAnimation.setStartOffset(600);
        mScaleAnimation.setDuration(300);
        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each finished animation calls postAnimation, which chains the next card.
                postAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitleText(R.string.ads_offers_title);
        // The root view is kept across view recreation; the inflater and container are stored for
        // inflating cards later.
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_offers, container, false);
            mLayoutInflater = inflater;
            mContainer = container;
            mOffersListLayout = (RelativeLayout) mRootView.findViewById(R.id.offers_layout_list);
        }

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the first creation adds a card; a recreated view keeps its listed cards.
        if (mLayoutArray.isEmpty()) {
            addNewAdScreen();
            mLayoutArray.get(0).startAnimation(mScaleAnimation);
        }
    }

    @Override
    public void onDestroy() {
        for (FrameLayout card : mLayoutArray) {
            destroyAdView(card);
        }
        super.onDestroy();
    }

    /**
     * Destroys every PublisherAdView child of the card's ad slot; a card without that slot is
     * skipped.
     */
    private void destroyAdView(FrameLayout card) {
        RelativeLayout adLayout = (RelativeLayout) card.findViewById(R.id.offers_item_ad);
        if (adLayout == null) {
            return;
        }
        for (int i = 0; i < adLayout.getChildCount(); i++) {
            if (adLayout.getChildAt(i) instanceof PublisherAdView) {
                ((PublisherAdView) adLayout.getChildAt(i)).destroy();
            }
        }
    }

    /**
     * For a list [A, B] after a close, A is dropped, B's ad slot becomes mTopLayout and a new card
     * C is added, giving [B, C]; on the first run [A] stays and B is added.
     */
    private void postAnimation() {
        if (mLayoutArray.size() > 1) {
            mLayoutArray.remove(0);
        }
        if (!hasFailed) {
            mTopLayout = (RelativeLayout) mLayoutArray.get(0).findViewById(R.id.offers_item_ad);

            addNewAdScreen();
        }
    }

    private void addNewAdScreen() {
        // Inflated without attaching and kept invisible until the ad listener reports success or
        // failure.
        final FrameLayout offerItemLayout = (FrameLayout) mLayoutInflater.inflate(R.layout.fragment_offers_item, mContainer, false);
        RelativeLayout adLayout = (RelativeLayout) offerItemLayout.findViewById(R.id.offers_item_ad);
        offerItemLayout.setVisibility(View.INVISIBLE);

        // Hides the previous card's spinner so only the newest card's spinner stays referenced.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            mProgressBar = null;
        }

        mProgressBar = (ProgressBar) offerItemLayout.findViewById(R.id.progress_bar);

        CustomAd ad = new CustomAd(AppApplication.getBookings(false).bookings);

        PublisherAdView adView = new PublisherAdView(activity);
        // Fixed ad size of 280 by 396 density-independent pixels.
        adView.setAdSizes(new AdSize(280, 396));
        adView.setAdUnitId(activity.getString(R.string.ad_offers_unit_id));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Stops postAnimation from adding more cards.
                hasFailed = true;
                mProgressBar.setVisibility(View.GONE);
                offerItemLayout.setVisibility(View.VISIBLE);

                offerItemLayout.setBackgroundResource(R.drawable.shape_concierge_rounded_black);
                ((TextView) offerItemLayout.findViewById(R.id.offer_middle_text)).setText(activity.getString(R.string.ads_no_offers));

                // Destroys and removes the card waiting behind the front card.
                if (mLayoutArray.size() > 1) {
                    destroyAdView(mLayoutArray.get(1));
                    mOffersListLayout.removeViewInLayout(mLayoutArray.get(1));
                    mLayoutArray.remove(1);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                offerItemLayout.setVisibility(View.VISIBLE);
                // With a card waiting, dims it to half opacity and shows the front card's close
                // button.
                if (mLayoutArray.size() > 1) {
                    mLayoutArray.get(1).setAlpha(0.5f);

                    mBtnClose = (ImageView) mLayoutArray.get(0).findViewById(R.id.offer_close_button);
                    if (mBtnClose != null) {
                        mBtnClose.setVisibility(View.VISIBLE);
                        mBtnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With no card waiting, a close only shows the no-offers dialog.
                                if (mLayoutArray.size() == 1) {
                                    UtilsApp.notificationDialog(activity, "", activity.getString(R.string.ads_no_offers), "").show();
                                } else {
                                    // Unhooks the listener first so a second tap cannot repeat the
                                    // removal; the list entry itself is dropped by postAnimation
                                    // when the animation started here ends.
                                    mBtnClose.setOnClickListener(null);
                                    destroyAdView(mLayoutArray.get(0));
                                    mLayoutArray.get(0).removeView(mTopLayout);
                                    mLayoutArray.get(0).removeView(mBtnClose);
                                    mOffersListLayout.removeViewInLayout(mLayoutArray.get(0));
                                    mLayoutArray.get(1).setAlpha(1f);
                                    mLayoutArray.get(1).startAnimation(mScaleAnimation);
                                }
                            }
                        });
                    }
                }

                // A success clears an earlier failure so later animations add cards again.
                hasFailed = false;
                mProgressBar.setVisibility(View.GONE);
                ((TextView) offerItemLayout.findViewById(R.id.offer_middle_text)).setText("");
            }
        });

        // Starts loading, places the ad in the card's slot and lists the card before adding it
        // beneath the existing cards.
        adView.loadAd(ad.getAdRequest());
        adLayout.addView(adView);
        mLayoutArray.add(offerItemLayout);
        mOffersListLayout.addView(mLayoutArray.get(mLayoutArray.size() - 1), 0);

    }

}
