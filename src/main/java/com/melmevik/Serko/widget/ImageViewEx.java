/*
 * An ImageView that fits its drawable centred and then supports pinch zoom and one-finger panning
 * through its image matrix. updateDrawable computes the centred fit whenever a drawable is set or
 * the measured size changes, but only while unzoomed. It records the fitted size as the base for
 * zooming. ScaleGestureListener multiplies a running zoom ratio, clamps it between 1 and 5, and
 * updates the content size; onTouchEvent pans within the limits that size sets. Both share
 * mMatrix, the sizes and mGestureMode, which decides whether a move event pans.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

public final class ImageViewEx extends ImageView {
    private static final String TAG = "ImageViewEx";

    private static final int MIN_SCALE = 1;
    private static final int MAX_SCALE = 3;

    enum GestureMode {
        None,
        Scale,
        Transition,
    }

    /**
     * None becomes Transition on the first finger down, and the scale detector switches it to
     * Scale. Up, cancel or a lifted second finger reset it to None.
     */
    private GestureMode mGestureMode = GestureMode.None;

    private int mActivePointerId;

    private Matrix mMatrix;
    /**
     * Scratch array filled by Matrix.getValues to read the current translation.
     */
    private float[] mMatrices = new float[9];

    private ScaleGestureDetector mScaleDetector;
    /**
     * Zoom relative to the fitted image; 1 means fitted, and updateDrawable only refits at exactly
     * 1.
     */
    private float mScaleRatio = 1;

    private float mLastTouchX;
    private float mLastTouchY;

    private int mMeasureWidth;
    private int mMeasureHeight;

    /**
     * Displayed image size at zoom 1, set by updateDrawable.
     */
    private float mImageWidth;
    private float mImageHeight;

    /**
     * Current displayed size, equal to the fitted size times mScaleRatio; it sets the pan limits.
     */
    private float mContentWidth;
    private float mContentHeight;

    public ImageViewEx(Context context) {
        this(context, null);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
        mMatrix = new Matrix();
        setImageMatrix(mMatrix);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector goes first so that onScaleBegin can switch the mode to Scale before the
        // move case runs; this stops pinches from also panning.
        mScaleDetector.onTouchEvent(ev);

        final int action = MotionEventCompat.getActionMasked(ev);
        // For move events the action index is 0, so x and y track the first pointer.
        int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        final float x = MotionEventCompat.getX(ev, pointerIndex);
        final float y = MotionEventCompat.getY(ev, pointerIndex);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mGestureMode == GestureMode.None) {
                    mGestureMode = GestureMode.Transition;
                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = pointerId;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only when zoomed in; at zoom 1 the fitted image stays put.
                if (mGestureMode == GestureMode.Transition && mScaleRatio > MIN_SCALE) {
                    float dx = x - mLastTouchX;
                    float dy = y - mLastTouchY;

                    mMatrix.getValues(mMatrices);
                    // Keeps the content covering the view: translation stays between 0 and view
                    // width minus content width. With a 1000 px view, 2000 px content, translate
                    // -900 and dx -200, -1100 is past -1000, so dx becomes -100.
                    if (mMatrices[Matrix.MTRANS_X] + dx > 0) {
                        dx = 0;
                    } else if (mMatrices[Matrix.MTRANS_X] + dx < mMeasureWidth - mContentWidth) {
                        dx = mMeasureWidth - mContentWidth - mMatrices[Matrix.MTRANS_X];
                    }

                    // Same clamp vertically, using the measured height and content height.
                    if (mMatrices[Matrix.MTRANS_Y] + dy > 0) {
                        dy = 0;
                    } else if (mMatrices[Matrix.MTRANS_Y] + dy < mMeasureHeight - mContentHeight) {
                        dy = mMeasureHeight - mContentHeight - mMatrices[Matrix.MTRANS_Y];
                    }

                    mMatrix.postTranslate(dx, dy);
                    setImageMatrix(mMatrix);

                    // Updated only after a pan is applied, so each move uses the distance since
                    // the last one.
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mGestureMode = GestureMode.None;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger of a multi-touch ends panning; it resumes only on a new
                // first-finger down.
                mGestureMode = GestureMode.None;
                break;
        }
        // Consumes every event so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Refits only when the size really changed and both sides are non-zero, since a zero size
        // would give a zero fit scale.
        if ((measureWidth != mMeasureWidth || measureHeight != mMeasureHeight) && measureWidth != 0 && measureHeight != 0) {
            mMeasureWidth = measureWidth;
            mMeasureHeight = measureHeight;
            Drawable drawable = getDrawable();
            updateDrawable(drawable);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable is refitted at once, using the current measured size.
        updateDrawable(drawable);
    }

    private void updateDrawable(Drawable drawable) {
        // Zero intrinsic sizes are skipped because they would divide by zero in the fit scale.
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }

        if (mScaleRatio == 1) {
            final float srcWidth = drawable.getIntrinsicWidth();
            final float srcHeight = drawable.getIntrinsicHeight();
            // Fits the whole image: a 1000x800 view and a 500x500 image give min(2.0, 1.6) = 1.6,
            // an 800x800 result, translateX 100 and translateY 0.
            float initScale = Math.min((float) mMeasureWidth / (float) srcWidth, (float) mMeasureHeight / (float) srcHeight);
            mMatrix.setScale(initScale, initScale);

            /**
             * matrix = initScale 0 0 translateX 0
             * initScale translateY 0 0 1
             */
            float translateX = (mMeasureWidth - srcWidth * initScale) / 2f;
            float translateY = (mMeasureHeight - srcHeight * initScale) / 2f;
            mMatrix.postTranslate(translateX, translateY);

            // Equals the scaled image size (1000 - 200 = 800 in the example), the base that later
            // zooms multiply.
            mImageWidth = mMeasureWidth - 2 * translateX;
            mImageHeight = mMeasureHeight - 2 * translateY;

            mContentWidth = mImageWidth;
            mContentHeight = mImageHeight;

            setImageMatrix(mMatrix);
        }
    }

    class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleRatio = detector.getScaleFactor();

            float previousRatio = mScaleRatio;

            // Clamped to 1..5, and the applied factor is recomputed so the matrix takes only the
            // remainder: a ratio of 4.5 times 1.2 would be 5.4, so the ratio is capped to 5 and
            // the matrix is scaled by 5 / 4.5.
            mScaleRatio *= scaleRatio;
            if (mScaleRatio > 5.0F) {
                mScaleRatio = 5.0F;
                scaleRatio = mScaleRatio / previousRatio;
            } else if (mScaleRatio < MIN_SCALE) {
                mScaleRatio = MIN_SCALE;
                scaleRatio = mScaleRatio / previousRatio;
            }
            mContentWidth = mImageWidth * mScaleRatio;
            mContentHeight = mImageHeight * mScaleRatio;

            // If content fits the view in either direction, the zoom is about the view centre and
            // the position is corrected afterwards.
            if (mContentWidth <= mMeasureWidth || mContentHeight <= mMeasureHeight) {
                mMatrix.postScale(scaleRatio, scaleRatio, mMeasureWidth / 2, mMeasureHeight / 2);

                mMatrix.getValues(mMatrices);
                float postTranslateX = 0;
                float postTranslateY = 0;

                float currentTransX = mMatrices[Matrix.MTRANS_X];
                float currentTransY = mMatrices[Matrix.MTRANS_Y];

                // A dimension that fits is centred; a larger one is pulled back so no gap shows
                // past either edge.
                if (mContentWidth <= mMeasureWidth) {
                    postTranslateX = (mMeasureWidth - mContentWidth) / 2f - currentTransX;
                } else {
                    if (currentTransX < mMeasureWidth - mContentWidth) {
                        postTranslateX = mMeasureWidth - mContentWidth - currentTransX;
                    } else if (currentTransX > 0) {
                        postTranslateX = -1 * currentTransX;
                    }
                }

                if (mContentHeight <= mMeasureHeight) {
                    postTranslateY = (mMeasureHeight - mContentHeight) / 2f - currentTransY;
                } else {
                    if (currentTransY < mMeasureHeight - mContentHeight) {
                        postTranslateY = mMeasureHeight - mContentHeight - currentTransY;
                    } else if (currentTransY > 0) {
                        postTranslateY = -1 * currentTransY;
                    }
                }

                mMatrix.postTranslate(postTranslateX, postTranslateY);
            } else {
                // Content larger than the view both ways zooms about the pinch focus, and this
                // branch applies no edge correction.
                mMatrix.postScale(scaleRatio, scaleRatio, detector.getFocusX(), detector.getFocusY());
            }

            setImageMatrix(mMatrix);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Entering Scale stops move events from panning until the gesture mode is reset to
            // None.
            mGestureMode = GestureMode.Scale;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
