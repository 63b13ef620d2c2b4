/*
 * Builds a horizontal radio group of equal-width segments from styled attributes: count, initial
 * selection, selection mode, backgrounds for each position, text color, text size and typeface.
 * The first, last and middle segments take separate background drawables, and a count change keeps
 * that rule by restyling the segment whose position changes. Selection works in segment indexes
 * rather than view ids: check maps an index to the button's id, and an internal listener maps the
 * checked id back to an index for the listener given to setOnChangeListener. mSegments and mCount
 * describe the buttons currently added, and setSegmentCount keeps the two in step.
 */
package com.melmevik.Serko.widget.segment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;

public class SegmentControl extends RadioGroup {

    /**
     * Smallest count setSegmentCount accepts, and the count used when the attribute is absent.
     */
    private final static int MIN_SEGMENTED_COUNT = 2;

    private final static String DEFAULT_TITLE = "Segment";
    private final static String DEFAULT_TYPEFACE = "generic-regular";

    private final static int DEFAULT_TEXT_SIZE = 14;
    private final static int DEFAULT_PADDING = 1;
    private final static int DEFAULT_SELECTED_COLOR = 0;
    private final static int DEFAULT_UNSELECTED_COLOR = 0;

    private Drawable mLeftDrawable;
    private Drawable mRightDrawable;
    private Drawable mMidDrawable;

    private ColorStateList mTextColor;

    private int mTextSize;
    private int mPadding;
    private int mSelectedColor;
    private int mUnselectedColor;
    private int mCount;

    private int mSelectedIndex;
    private int mSelectionMode;

    private String mTypeface;

    /**
     * Still null while init runs, so segments built there get no ellipsizing until setEllipsize is
     * called.
     */
    private TextUtils.TruncateAt mEllipsize;

    /**
     * Receives segment indexes, not view ids, in its checkedId argument.
     */
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private RadioButton[] mSegments;

    //region -- Constructor
    public SegmentControl(final Context context) {
        super(context);

        init(null, 0);
    }

    public SegmentControl(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        Resources res = this.getResources();
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SegmentControl, defStyleAttr, 0);

        // Attributes are read by position within the SegmentControl styleable array, so these
        // numbers must match its declared order.
        mSelectionMode  = a.getInt(6, 0);
        mSelectedIndex = a.getInt(5, 0);

        mCount = a.getInt(0, MIN_SEGMENTED_COUNT);
        mSelectedColor = a.getInt(4, DEFAULT_SELECTED_COLOR);
        mUnselectedColor = a.getInt(10, DEFAULT_UNSELECTED_COLOR);

        mLeftDrawable = a.getDrawable(1);
        mMidDrawable = a.getDrawable(2);
        mRightDrawable = a.getDrawable(3);

        mTextColor = a.getColorStateList(7);

        DisplayMetrics metrics = res.getDisplayMetrics();

        // The default is 14 scaled by density, so 42 px at density 3.0; it is applied in pixels
        // below so it isn't scaled a second time.
        mTextSize = a.getDimensionPixelSize(8, (int)(DEFAULT_TEXT_SIZE * metrics.density));
        mTypeface = a.getString(9);

        if (mTypeface == null) {
            mTypeface = DEFAULT_TYPEFACE;
        }

        a.recycle();

        setOrientation(HORIZONTAL);

        mSegments = new RadioButton[mCount];

        for(int i = 0; i < mCount; ++i) {
            mSegments[i] = new RadioButton(getContext());
            // A transparent button drawable hides the radio circle, leaving only the background
            // and text.
            mSegments[i].setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

            if (i == 0) {
                if (mLeftDrawable != null) {
                    // newDrawable gives each segment its own drawable instance, so one button's
                    // pressed or checked state isn't shared with other segments using the same
                    // background.
                    mSegments[i].setBackground(mLeftDrawable.getConstantState().newDrawable());
                }
            } else if (i == mCount - 1) {
                if (mRightDrawable != null) {
                    mSegments[i].setBackground(mRightDrawable.getConstantState().newDrawable());
                }
            } else {
                if (mMidDrawable != null) {
                    mSegments[i].setBackground(mMidDrawable.getConstantState().newDrawable());
                }
            }

            if (mTextColor != null) {
                mSegments[i].setTextColor(mTextColor);
            }

            // Mode 0 makes the segments not clickable, so the selection then changes only through
            // check.
            mSegments[i].setClickable(mSelectionMode != 0);
            mSegments[i].setGravity(Gravity.CENTER);
            mSegments[i].setEllipsize(mEllipsize);
            mSegments[i].setText(DEFAULT_TITLE + " " + i);
            mSegments[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            mSegments[i].setTypeface(AppApplication.fonts.getFont(mTypeface));

            // Width 0 with weight 1 splits the group's width evenly across the segments.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0,
                    RadioGroup.LayoutParams.MATCH_PARENT, 1f);

            addView(mSegments[i], i, params);
        }

        // RadioGroup gives a generated id to each added child that has none, so the buttons have
        // ids by the time check maps the index to one.
        check(mSelectedIndex);
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mOnCheckedChangeListener == null) {
                    return;
                }

                // A linear search turns the checked view id back into its segment index; a cleared
                // selection matches no segment, so the outside listener isn't called for it.
                for(int i = 0; i < mSegments.length; ++i) {
                    if (mSegments[i].getId() == checkedId) {
                        mOnCheckedChangeListener.onCheckedChanged(group, i);
                        break;
                    }
                }
            }
        });
    }

    private void updateChildrenStyle() {
        for(int i = 0; i < mCount; ++i) {
            if (i == 0) {
                if (mLeftDrawable != null) {
                    mSegments[i].setBackground(mLeftDrawable.getConstantState().newDrawable());
                }
            } else if (i == mCount - 1) {
                if (mRightDrawable != null) {
                    mSegments[i].setBackground(mRightDrawable.getConstantState().newDrawable());
                }
            } else {
                if (mMidDrawable != null) {
                    mSegments[i].setBackground(mMidDrawable.getConstantState().newDrawable());
                }
            }
        }
    }

    public void setSegmentCount(int count) {
        // Counts below two throw; an equal count changes nothing.
        if (count < MIN_SEGMENTED_COUNT) {
            throw new IllegalArgumentException();
        }

        if (count == mCount) {
            return;
        }

        RadioButton[] segments = new RadioButton[count];
        // Copies the buttons that survive, which is the smaller of the old and new counts.
        System.arraycopy(mSegments, 0, segments, 0, mCount < count ? mCount : count);

        if (mCount < count) {
            if (mMidDrawable != null) {
                // When growing, the old last segment becomes a middle one and takes the middle
                // background; going from 3 to 5, segments 2 and 3 get the middle background and
                // segment 4 gets the right one.
                segments[mCount - 1].setBackground(mMidDrawable.getConstantState().newDrawable());
            }

            for(int i = mCount; i < count; ++i) {
                segments[i] = new RadioButton(getContext());
                segments[i].setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

                if (i == count - 1) {
                    if (mRightDrawable != null) {
                        segments[i].setBackground(mRightDrawable.getConstantState().newDrawable());
                    }
                } else {
                    if (mMidDrawable != null) {
                        segments[i].setBackground(mMidDrawable.getConstantState().newDrawable());
                    }
                }

                if (mTextColor != null) {
                    segments[i].setTextColor(mTextColor);
                }

                segments[i].setClickable(mSelectionMode != 0);
                segments[i].setGravity(Gravity.CENTER);
                segments[i].setEllipsize(mEllipsize);
                segments[i].setText(DEFAULT_TITLE + " " + i);
                segments[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                segments[i].setTypeface(AppApplication.fonts.getFont(mTypeface));

                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0,
                        RadioGroup.LayoutParams.MATCH_PARENT, 1f);

                // Inserted at position i, right after the existing segments, with the same setup
                // that init applies.
                addView(segments[i], i, params);
            }
        } else {
            // When shrinking, the extra buttons leave the group and the new last one takes the
            // right background; going from 4 to 2, segments 2 and 3 are removed and segment 1
            // becomes the right end.
            for(int i = count; i < mCount; ++i) {
                removeView(mSegments[i]);
            }

            if (mRightDrawable != null) {
                segments[count - 1].setBackground(mRightDrawable.getConstantState().newDrawable());
            }
        }

        mCount = count;
        mSegments = segments;
    }

    public CharSequence getSegmentText(int index) {
        // Indexes outside 0 to count - 1 throw IllegalArgumentException.
        if (index < 0 || index >= mCount) {
            throw new IllegalArgumentException();
        }

        return mSegments[index].getText();
    }

    public void setSegmentText(int index, CharSequence text) {
        // Same bounds rule as getSegmentText.
        if (index < 0 || index >= mCount) {
            throw new IllegalArgumentException();
        }

        mSegments[index].setText(text);
    }

    public void setOnChangeListener(OnCheckedChangeListener buttonListener) {
        mOnCheckedChangeListener = buttonListener;
    }

    @Override
    public void check(int index) {
        // The argument is a segment index, not a view id. NO_ID clears the selection; other
        // out-of-range indexes are ignored.
        if (index == NO_ID) {
            super.check(NO_ID);
            return;
        }

        if (index < 0 || index >= mSegments.length) {
            return;
        }

        super.check(mSegments[index].getId());
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        // Only a changed value is stored and pushed to the current segments; segments added later
        // by setSegmentCount read it from the field.
        if (mEllipsize != ellipsize) {
            mEllipsize = ellipsize;

            if (mSegments != null) {
                for(RadioButton button: mSegments) {
                    button.setEllipsize(mEllipsize);
                }
            }
        }
    }
}
