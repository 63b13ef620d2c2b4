package com.melmevik.Serko.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.customview.widget.ViewDragHelper;

/**
 * Layout whose second child is a panel that slides up over the first. Collapsed, only the top
 * PANEL_HEIGHT_DP of the panel shows at the bottom of the layout, and the first child fills the
 * rest. That top strip is the handle: dragging it moves the panel, a tap on it opens or closes
 * the panel. Below the handle the panel's content gets its touches as usual.
 * <p>
 * slideOffset is 0 when the panel is expanded and 1 when it is collapsed.
 */
public class SlidingUpPanelLayout extends ViewGroup {

  private static final int PANEL_HEIGHT_DP = 68;
  private static final int MIN_FLING_VELOCITY = 400; // dips per second

  private enum SlideState {
    EXPANDED, COLLAPSED
  }

  private final int mPanelHeight;
  private final Rect mTmpRect = new Rect();

  private View mSlideableView;
  private SlideState mSlideState = SlideState.COLLAPSED;
  /**
   * How far the panel is from its expanded position: 0 expanded, 1 collapsed.
   */
  private float mSlideOffset = 1f;
  private int mSlideRange;

  private boolean mIsSlidingEnabled = true;
  private boolean mIsUnableToDrag;
  private boolean mHandleHit;
  private float mInitialMotionX;
  private float mInitialMotionY;
  private boolean mFirstLayout = true;

  private final ViewDragHelper mDragHelper;
  private PanelSlideListener mPanelSlideListener;

  public SlidingUpPanelLayout(Context context) {
    this(context, null);
  }

  public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    final float density = context.getResources().getDisplayMetrics().density;
    mPanelHeight = (int) (PANEL_HEIGHT_DP * density + 0.5f);

    mDragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
    mDragHelper.setMinVelocity(MIN_FLING_VELOCITY * density);
  }

  public interface PanelSlideListener {
    /**
     * Called as the panel moves. slideOffset is 0 when expanded and 1 when collapsed.
     */
    void onPanelSlide(View panel, float slideOffset);

    void onPanelExpanded(View panel);

    void onPanelCollapsed(View panel);

    void onPanelAnchored(View panel);
  }

  public void setPanelSlideListener(PanelSlideListener listener) {
    mPanelSlideListener = listener;
  }

  /**
   * When false the panel can't be dragged or tapped open; expandPane still moves it.
   */
  public void setSlidingEnabled(boolean enabled) {
    mIsSlidingEnabled = enabled;
  }

  /**
   * Slides the panel to its expanded position. Returns false if there is no panel to move.
   */
  public boolean expandPane() {
    return smoothSlideTo(0f);
  }

  private boolean smoothSlideTo(float slideOffset) {
    if (mSlideableView == null && getChildCount() > 1) {
      mSlideableView = getChildAt(1);
    }
    if (mSlideableView == null || mSlideableView.getVisibility() == GONE) {
      return false;
    }
    if (mFirstLayout || mSlideRange <= 0) {
      // Not laid out yet: the next layout places the panel at once.
      mSlideOffset = slideOffset;
      requestLayout();
      updateSlideState();
      return true;
    }
    final int panelTop = getSlidingTop() + (int) (slideOffset * mSlideRange);
    if (mDragHelper.smoothSlideViewTo(mSlideableView, mSlideableView.getLeft(), panelTop)) {
      postOnAnimation(mSettleRunnable);
    }
    return true;
  }

  /**
   * Moves a settling panel on by one frame, each animation frame until it rests.
   */
  private final Runnable mSettleRunnable = new Runnable() {
    @Override
    public void run() {
      if (mDragHelper.continueSettling(true)) {
        postOnAnimation(this);
      }
    }
  };

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    mFirstLayout = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mFirstLayout = true;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    final int layoutHeight = heightSize - getPaddingTop() - getPaddingBottom();
    final int layoutWidth = widthSize - getPaddingLeft() - getPaddingRight();

    mSlideableView = getChildCount() > 1 ? getChildAt(1) : null;

    for (int i = 0; i < getChildCount(); i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      final LayoutParams lp = child.getLayoutParams();
      int height = layoutHeight;
      if (child != mSlideableView) {
        // The main content ends where the collapsed panel starts.
        height -= mPanelHeight;
      }
      final int childWidthSpec = lp.width == LayoutParams.WRAP_CONTENT
          ? MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.AT_MOST)
          : MeasureSpec.makeMeasureSpec(lp.width >= 0 ? lp.width : layoutWidth, MeasureSpec.EXACTLY);
      final int childHeightSpec;
      if (lp.height == LayoutParams.WRAP_CONTENT) {
        childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
      } else if (lp.height >= 0) {
        childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
      } else {
        childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
      }
      child.measure(childWidthSpec, childHeightSpec);

      if (child == mSlideableView) {
        mSlideRange = Math.max(0, child.getMeasuredHeight() - mPanelHeight);
      }
    }
    setMeasuredDimension(widthSize, heightSize);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    final int paddingLeft = getPaddingLeft();
    final int paddingTop = getPaddingTop();
    final int slidingTop = getSlidingTop();

    for (int i = 0; i < getChildCount(); i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      final int childHeight = child.getMeasuredHeight();
      int childTop = paddingTop;
      if (child == mSlideableView) {
        childTop = slidingTop + (int) (mSlideRange * mSlideOffset);
      }
      child.layout(paddingLeft, childTop, paddingLeft + child.getMeasuredWidth(), childTop + childHeight);
    }
    mFirstLayout = false;
  }

  /**
   * The panel's top when expanded.
   */
  private int getSlidingTop() {
    if (mSlideableView != null) {
      return getMeasuredHeight() - getPaddingBottom() - mSlideableView.getMeasuredHeight();
    }
    return getMeasuredHeight() - getPaddingBottom();
  }

  /**
   * True when (x, y) lies on the handle, the top mPanelHeight of the panel.
   */
  private boolean isHandleHit(int x, int y) {
    if (mSlideableView == null) {
      return false;
    }
    return x >= mSlideableView.getLeft() && x < mSlideableView.getRight()
        && y >= mSlideableView.getTop() && y < mSlideableView.getTop() + mPanelHeight;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    final int action = ev.getActionMasked();
    if (!mIsSlidingEnabled || mSlideableView == null || (mIsUnableToDrag && action != MotionEvent.ACTION_DOWN)) {
      mDragHelper.cancel();
      return super.onInterceptTouchEvent(ev);
    }
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
      mDragHelper.cancel();
      return false;
    }

    final float x = ev.getX();
    final float y = ev.getY();
    boolean interceptTap = false;

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        mIsUnableToDrag = false;
        mInitialMotionX = x;
        mInitialMotionY = y;
        mHandleHit = isHandleHit((int) x, (int) y);
        if (mHandleHit) {
          interceptTap = true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        final float adx = Math.abs(x - mInitialMotionX);
        final float ady = Math.abs(y - mInitialMotionY);
        // A sideways move belongs to the content.
        if (adx > mDragHelper.getTouchSlop() && adx > ady) {
          mDragHelper.cancel();
          mIsUnableToDrag = true;
          return false;
        }
        break;
    }

    final boolean interceptForDrag = mHandleHit && mDragHelper.shouldInterceptTouchEvent(ev);
    return interceptForDrag || interceptTap;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (!mIsSlidingEnabled || mSlideableView == null) {
      return super.onTouchEvent(ev);
    }
    final float x = ev.getX();
    final float y = ev.getY();
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      mInitialMotionX = x;
      mInitialMotionY = y;
      // Only a touch that starts on the handle moves the panel.
      mHandleHit = isHandleHit((int) x, (int) y);
    }
    if (!mHandleHit) {
      return false;
    }
    mDragHelper.processTouchEvent(ev);

    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_UP:
        final float dx = x - mInitialMotionX;
        final float dy = y - mInitialMotionY;
        final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // A tap on the handle toggles the panel.
        if (dx * dx + dy * dy < slop * slop && isHandleHit((int) x, (int) y)) {
          smoothSlideTo(mSlideOffset < 1f ? 1f : 0f);
        }
        break;
    }
    return true;
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    if (child == mSlideableView || mSlideableView == null) {
      return super.drawChild(canvas, child, drawingTime);
    }
    // The main content is drawn only above the panel.
    final int save = canvas.save();
    canvas.getClipBounds(mTmpRect);
    mTmpRect.bottom = Math.min(mTmpRect.bottom, mSlideableView.getTop());
    canvas.clipRect(mTmpRect);
    final boolean result = super.drawChild(canvas, child, drawingTime);
    canvas.restoreToCount(save);
    return result;
  }

  private void onPanelDragged(int newTop) {
    mSlideOffset = mSlideRange <= 0 ? 0f : (float) (newTop - getSlidingTop()) / mSlideRange;
    if (mPanelSlideListener != null) {
      mPanelSlideListener.onPanelSlide(mSlideableView, mSlideOffset);
    }
  }

  /**
   * Tells the listener when the panel has come to rest in a new state.
   */
  private void updateSlideState() {
    if (mSlideOffset == 0f && mSlideState != SlideState.EXPANDED) {
      mSlideState = SlideState.EXPANDED;
      if (mPanelSlideListener != null) {
        mPanelSlideListener.onPanelExpanded(mSlideableView);
      }
    } else if (mSlideOffset == 1f && mSlideState != SlideState.COLLAPSED) {
      mSlideState = SlideState.COLLAPSED;
      if (mPanelSlideListener != null) {
        mPanelSlideListener.onPanelCollapsed(mSlideableView);
      }
    }
  }

  private class DragHelperCallback extends ViewDragHelper.Callback {

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
      return !mIsUnableToDrag && mIsSlidingEnabled && child == mSlideableView;
    }

    @Override
    public void onViewDragStateChanged(int state) {
      if (mDragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
        updateSlideState();
      }
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
      onPanelDragged(top);
      invalidate();
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
      // Settles to the side the fling points to, or to the nearer side.
      int top = getSlidingTop();
      if (yvel > 0 || (yvel == 0 && mSlideOffset > 0.5f)) {
        top += mSlideRange;
      }
      if (mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), top)) {
        postOnAnimation(mSettleRunnable);
      }
    }

    @Override
    public int getViewVerticalDragRange(View child) {
      return mSlideRange;
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
      final int topBound = getSlidingTop();
      final int bottomBound = topBound + mSlideRange;
      return Math.min(Math.max(top, topBound), bottomBound);
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
      return child.getLeft();
    }
  }
}
