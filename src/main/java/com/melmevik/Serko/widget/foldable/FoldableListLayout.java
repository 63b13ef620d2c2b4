package com.melmevik.Serko.widget.foldable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one item of its adapter at a time and folds, like a flip board, to the next item on an
 * upward swipe and to the previous one on a downward swipe.
 * <p>
 * Every item view is built once per data set and stays attached, three parents below this
 * layout: FoldableListLayout > item layout > base layout > item view. Adapters rely on that
 * nesting to reach this layout from an item view with getParent() three times.
 * <p>
 * The fold state is a rotation: item i rests at i * 180 degrees. Between two items the top half
 * of the lower item and the bottom half of the higher one stay flat, and a flap turns about the
 * middle line: first the bottom half of the lower item, then the top half of the higher one.
 */
public class FoldableListLayout extends FrameLayout {

  private static final int ANIMATION_DURATION_PER_ITEM = 600;
  private static final int TEASE_DURATION = 900;
  private static final int TEASE_START_DELAY = 600;
  private static final int MAX_SHADE_ALPHA = 100;
  private static final float CAMERA_DISTANCE = 3f;

  private BaseAdapter mAdapter;
  private final List<FrameLayout> mItems = new ArrayList<>();

  private float mFoldRotation = 0f;
  private ValueAnimator mAnimator;

  private final Matrix mMatrix = new Matrix();
  private final float[] mMatrixValues = new float[9];
  private final Paint mShadePaint = new Paint();

  private final int mTouchSlop;
  private final int mMinFlingVelocity;
  private VelocityTracker mVelocityTracker;
  private float mDownX;
  private float mDownY;
  private float mScrollStartRotation;
  private boolean mIsScrolling;

  private final DataSetObserver mDataObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      buildItems();
    }

    @Override
    public void onInvalidated() {
      buildItems();
    }
  };

  public FoldableListLayout(Context context) {
    this(context, null);
  }

  public FoldableListLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FoldableListLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    ViewConfiguration configuration = ViewConfiguration.get(context);
    mTouchSlop = configuration.getScaledTouchSlop();
    mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    mShadePaint.setColor(Color.BLACK);
  }

  public void setAdapter(BaseAdapter adapter) {
    if (mAdapter != null) {
      mAdapter.unregisterDataSetObserver(mDataObserver);
    }
    mAdapter = adapter;
    if (mAdapter != null) {
      mAdapter.registerDataSetObserver(mDataObserver);
    }
    mFoldRotation = 0f;
    buildItems();
  }

  public BaseAdapter getAdapter() {
    return mAdapter;
  }

  private int getCount() {
    return mAdapter == null ? 0 : mAdapter.getCount();
  }

  /**
   * Folds, animated, to the item at index. An index past either end goes to that end.
   */
  public void scrollToPosition(int index) {
    int target = Math.max(0, Math.min(index, getCount() - 1));
    animateFold(mFoldRotation, target * 180f);
  }

  /**
   * Hints that the card folds: the next item is lifted by the given angle in degrees and the
   * fold drops back. Does nothing when there is no next item.
   */
  public void scrollToTease(float angle) {
    int current = Math.round(mFoldRotation / 180f);
    if (current + 1 >= getCount()) {
      return;
    }
    float start = current * 180f;
    stopAnimation();
    mAnimator = ValueAnimator.ofFloat(start, start + angle, start);
    mAnimator.setDuration(TEASE_DURATION);
    mAnimator.setStartDelay(TEASE_START_DELAY);
    mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        setFoldRotation((Float) animation.getAnimatedValue());
      }
    });
    mAnimator.start();
  }

  /**
   * Rebuilds every item view from the adapter, in order, inside its two layouts.
   */
  private void buildItems() {
    stopAnimation();
    removeAllViews();
    mItems.clear();
    int count = getCount();
    for (int i = 0; i < count; i++) {
      FrameLayout itemLayout = new FrameLayout(getContext());
      FrameLayout baseLayout = new FrameLayout(getContext());
      itemLayout.addView(baseLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      View view = mAdapter.getView(i, null, baseLayout);
      if (view != null) {
        baseLayout.addView(view);
      }
      mItems.add(itemLayout);
      addView(itemLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    setFoldRotation(mFoldRotation);
  }

  private void setFoldRotation(float rotation) {
    float max = Math.max(0, getCount() - 1) * 180f;
    mFoldRotation = Math.max(0f, Math.min(rotation, max));
    // Only the items taking part in the current fold are shown, so only they get touches.
    int lower = (int) Math.floor(mFoldRotation / 180f);
    boolean folding = mFoldRotation - lower * 180f > 0f;
    for (int i = 0; i < mItems.size(); i++) {
      boolean shown = i == lower || (folding && i == lower + 1);
      mItems.get(i).setVisibility(shown ? VISIBLE : INVISIBLE);
    }
    invalidate();
  }

  private void animateFold(float from, float to) {
    stopAnimation();
    if (from == to) {
      setFoldRotation(to);
      return;
    }
    mAnimator = ValueAnimator.ofFloat(from, to);
    mAnimator.setDuration((long) (ANIMATION_DURATION_PER_ITEM * Math.min(2f, Math.abs(to - from) / 180f)));
    mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        setFoldRotation((Float) animation.getAnimatedValue());
      }
    });
    final float target = to;
    mAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        setFoldRotation(target);
      }
    });
    mAnimator.start();
  }

  private void stopAnimation() {
    if (mAnimator != null) {
      ValueAnimator animator = mAnimator;
      mAnimator = null;
      animator.removeAllListeners();
      animator.cancel();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // A tease or fold left running would keep this layout alive; settle on the nearest item.
    if (mAnimator != null) {
      stopAnimation();
      setFoldRotation(Math.round(mFoldRotation / 180f) * 180f);
    }
  }

  ////////////////////////////////////// DRAWING ///////////////////////////////////////

  @Override
  protected void dispatchDraw(Canvas canvas) {
    if (mItems.isEmpty()) {
      return;
    }
    int lower = (int) Math.floor(mFoldRotation / 180f);
    float angle = mFoldRotation - lower * 180f;
    View lowerItem = mItems.get(Math.min(lower, mItems.size() - 1));
    View upperItem = lower + 1 < mItems.size() ? mItems.get(lower + 1) : null;
    long drawingTime = getDrawingTime();

    if (angle == 0f || upperItem == null) {
      drawChild(canvas, lowerItem, drawingTime);
      return;
    }

    int width = getWidth();
    int height = getHeight();
    float middle = height / 2f;

    // flat halves: top of the item being left, bottom of the item coming
    canvas.save();
    canvas.clipRect(0, 0, width, middle);
    drawChild(canvas, lowerItem, drawingTime);
    canvas.restore();

    canvas.save();
    canvas.clipRect(0, middle, width, height);
    drawChild(canvas, upperItem, drawingTime);
    // the revealed half lightens as the flap lifts off it
    mShadePaint.setAlpha((int) (MAX_SHADE_ALPHA * (1f - Math.min(angle, 90f) / 90f)));
    canvas.drawRect(0, middle, width, height, mShadePaint);
    canvas.restore();

    // the turning flap
    boolean firstHalf = angle <= 90f;
    View flapItem = firstHalf ? lowerItem : upperItem;
    float flapAngle = firstHalf ? angle : angle - 180f;

    // Turns the flap about the middle line, its free edge coming towards the viewer, seen in
    // perspective from CAMERA_DISTANCE heights away.
    double radians = Math.toRadians(flapAngle);
    float distance = CAMERA_DISTANCE * height;
    mMatrixValues[Matrix.MSCALE_X] = 1f;
    mMatrixValues[Matrix.MSKEW_X] = 0f;
    mMatrixValues[Matrix.MTRANS_X] = 0f;
    mMatrixValues[Matrix.MSKEW_Y] = 0f;
    mMatrixValues[Matrix.MSCALE_Y] = (float) Math.cos(radians);
    mMatrixValues[Matrix.MTRANS_Y] = 0f;
    mMatrixValues[Matrix.MPERSP_0] = 0f;
    mMatrixValues[Matrix.MPERSP_1] = (float) -Math.sin(radians) / distance;
    mMatrixValues[Matrix.MPERSP_2] = 1f;
    mMatrix.setValues(mMatrixValues);
    mMatrix.preTranslate(-width / 2f, -middle);
    mMatrix.postTranslate(width / 2f, middle);

    canvas.save();
    canvas.concat(mMatrix);
    if (firstHalf) {
      canvas.clipRect(0, middle, width, height);
    } else {
      canvas.clipRect(0, 0, width, middle);
    }
    drawChild(canvas, flapItem, drawingTime);
    mShadePaint.setAlpha((int) (MAX_SHADE_ALPHA * Math.abs(flapAngle) / 90f));
    if (firstHalf) {
      canvas.drawRect(0, middle, width, height, mShadePaint);
    } else {
      canvas.drawRect(0, 0, width, middle, mShadePaint);
    }
    canvas.restore();
  }

  ////////////////////////////////////// TOUCH ///////////////////////////////////////

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (getCount() < 2) {
      return false;
    }
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        mDownX = ev.getX();
        mDownY = ev.getY();
        mIsScrolling = false;
        trackVelocity(ev);
        break;
      case MotionEvent.ACTION_MOVE:
        trackVelocity(ev);
        if (startScrollIfVertical(ev)) {
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        recycleVelocityTracker();
        break;
    }
    return mIsScrolling;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (getCount() < 2) {
      return super.onTouchEvent(ev);
    }
    trackVelocity(ev);
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        mDownX = ev.getX();
        mDownY = ev.getY();
        mIsScrolling = false;
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!mIsScrolling) {
          startScrollIfVertical(ev);
        }
        if (mIsScrolling && getHeight() > 0) {
          // A drag over the whole height folds one item.
          setFoldRotation(mScrollStartRotation + (mDownY - ev.getY()) / getHeight() * 180f);
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (mIsScrolling) {
          mVelocityTracker.computeCurrentVelocity(1000);
          float velocity = mVelocityTracker.getYVelocity();
          int start = Math.round(mScrollStartRotation / 180f);
          int target;
          if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > mMinFlingVelocity) {
            target = velocity < 0 ? start + 1 : start - 1;
          } else {
            target = Math.round(mFoldRotation / 180f);
          }
          target = Math.max(0, Math.min(target, getCount() - 1));
          animateFold(mFoldRotation, target * 180f);
        }
        mIsScrolling = false;
        recycleVelocityTracker();
        return true;
    }
    return true;
  }

  /**
   * Starts a fold once the finger has moved past the slop, more up or down than sideways.
   */
  private boolean startScrollIfVertical(MotionEvent ev) {
    float dx = Math.abs(ev.getX() - mDownX);
    float dy = Math.abs(ev.getY() - mDownY);
    if (dy > mTouchSlop && dy > dx) {
      mIsScrolling = true;
      stopAnimation();
      mScrollStartRotation = mFoldRotation;
      mDownY = ev.getY();
      if (getParent() != null) {
        getParent().requestDisallowInterceptTouchEvent(true);
      }
    }
    return mIsScrolling;
  }

  private void trackVelocity(MotionEvent ev) {
    if (mVelocityTracker == null) {
      mVelocityTracker = VelocityTracker.obtain();
    }
    mVelocityTracker.addMovement(ev);
  }

  private void recycleVelocityTracker() {
    if (mVelocityTracker != null) {
      mVelocityTracker.recycle();
      mVelocityTracker = null;
    }
  }
}
