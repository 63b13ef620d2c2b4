/*
 * Draws a centered row of dots, one per page, with only the dot for the current page in its
 * selected state. The row is a LinearLayout inflated in init and filled by resetContents, which
 * rebuilds the dots whenever the page count changes and resets the selection to the first dot.
 * setCurrentPage only flips selected flags on the existing dots. Two dots are built at
 * construction.
 */
package com.melmevik.Serko.widget.pageindicator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.melmevik.Serko.R;

public class PageIndicatorView extends FrameLayout {

    private static final int DEFAULT_PAGE_SIZE = 2;
    /**
     * Used as raw pixels, not scaled by density: it pads this view on both sides and spaces each
     * dot on both sides.
     */
    private static final int DEFAULT_MARGIN = 6;

    private LinearLayout mRootView;

    private int mCurrentPage = 0;
    private int mPages;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (LinearLayout) inflater.inflate(R.layout.view_page_indicator, null, false);
        addView(mRootView);
        setPadding(DEFAULT_MARGIN, 0, DEFAULT_MARGIN, 0);

        resetContents(DEFAULT_PAGE_SIZE);
    }

    public int getSize() {
        return mPages;
    }

    /**
     * mRootView is set in the constructor, so the count normally goes through resetContents, which
     * also stores it.
     */
    public void setSize(int pages) {
        if (mRootView != null) {
            resetContents(pages);
        } else {
            mPages = pages;
        }
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int page) {
        // Repeating the current page does nothing. A page outside 0 to count - 1 leaves every dot
        // unselected but is still stored as current.
        if (mCurrentPage == page) {
            return;
        }

        for (int i = 0; i < mRootView.getChildCount(); ++i) {
            View pointItem = mRootView.getChildAt(i);
            pointItem.setSelected(i == page);
        }

        mCurrentPage = page;
    }

    private void resetContents(int pages) {
        if (mRootView == null) {
            return;
        }

        // The same count keeps the dots as they are, including the current selection; any other
        // count rebuilds them and selects page 0.
        if (mRootView.getChildCount() == pages) {
            return;
        }

        mCurrentPage = 0;
        mRootView.removeAllViews();
        for (int i = 0; i < pages; ++i) {
            ImageView view = new ImageView(getContext());
            view.setBackgroundResource(R.drawable.page_indicator_dot);
            view.setSelected(i == mCurrentPage);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.setMargins(DEFAULT_MARGIN, 0, DEFAULT_MARGIN, 0);
            mRootView.addView(view, params);
        }

        mPages = pages;

        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.page_indicator_dot);
        // Row width is (dot intrinsic width + 2 * margin) per dot, so a 10 px dot gives (10 + 12)
        // * 3 = 66 px for three pages; the row is then centered horizontally.
        int width = (drawable.getIntrinsicWidth() + DEFAULT_MARGIN * 2) * mPages;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        mRootView.setLayoutParams(params);
    }
}
