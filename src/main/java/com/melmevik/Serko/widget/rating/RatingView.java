/*
 * Shows a rating by hiding or showing the images of an inflated layout. Every child except the
 * last is shown while its index is below the whole part of the value. The last child is shown only
 * when the value has a fractional part.
 */
package com.melmevik.Serko.widget.rating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melmevik.Serko.R;

public class RatingView extends FrameLayout {

    private int mCounts;
    private float mValue = 4.0f;
    private ImageView[] mImageViews;

    public RatingView(Context context) {
        this(context, null);
    }

    public RatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);

    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup ratingViews = (ViewGroup) inflater.inflate(R.layout.rating_view, null, false);

        addView(ratingViews, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));

        // Children are cast to ImageView, so every direct child of the inflated layout must be
        // one.
        mCounts = ratingViews.getChildCount();
        mImageViews = new ImageView[mCounts];
        for(int i = 0; i < mCounts; ++i) {
            mImageViews[i] = (ImageView) ratingViews.getChildAt(i);
        }

        setValue(mValue);
    }

    public void setValue(float value) {

        // With five children and value 3.5, children 0 to 2 are shown, child 3 is hidden and child
        // 4 is shown for the 0.5 remainder. The value is stored only while there are no images;
        // once they exist it is applied but not kept.
        if (mImageViews != null) {
            for(int i = 0; i < mCounts; ++i) {
                if (i == mCounts - 1) {
                    mImageViews[i].setVisibility(value - (int) value > 0 ? VISIBLE : GONE);
                } else {
                    mImageViews[i].setVisibility(i < (int) value ? VISIBLE : GONE);
                }
            }

            return;
        }

        mValue = value;
    }
}
