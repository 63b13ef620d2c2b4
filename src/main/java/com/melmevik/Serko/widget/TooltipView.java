/*
 * A text view that draws its own bubble background: a rounded rectangle filled with one colour,
 * plus a triangular arrow on its top or bottom edge. onMeasure sizes the view from the text
 * bounds, the padding and the arrow size. onLayout paints the bubble into a bitmap, with the arrow
 * placed under the stored centre x. setCenterX moves the view through its left margin so it stays
 * centred on that x while keeping a margin from the parent's edges.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;

public class TooltipView extends TextView {

  private static final String LOG_TAG = TooltipView.class.getSimpleName();

  private static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#24A8FC");
  private static final int DEFAULT_CONNER = 2;
  private static final int DEFAULT_EDGE = 8;
  private static final int DEFAULT_MARGIN = 4;
  private static final int DEFAULT_PADDING = 2;
  private static final String DEFAULT_TYPEFACE = "generic-regular";

  private String mTypeface;
  private Direction mDirection;
  private int mEdge;
  private int mPadding;
  private int mConner;
  private int mBackgroundColor;
  private int mMargin;

  private int mMeasuredWidth;
  private int mMeasuredHeight;
  private int mCenterX = 0;

  public TooltipView(Context context) {
    this(context, null);
  }

  public TooltipView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TooltipView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  private void init(AttributeSet attrs, int defStyle) {
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TooltipView, defStyle, 0);
    // Attributes are read by index from the styleable array. Dimension defaults are the DEFAULT_
    // constants scaled by screen density, so on a density-2 screen the arrow edge defaults to 16
    // px.
    mDirection = Direction.valueOf(a.getInt(2, 0));
    mBackgroundColor = a.getInt(0, DEFAULT_BACKGROUND_COLOR);
    mTypeface = a.getString(10);
    // Without a typeface attribute, the default name is used to look up the font.
    if (mTypeface == null) {
      mTypeface = DEFAULT_TYPEFACE;
    }
    setTypeface(AppApplication.fonts.getFont(mTypeface));

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    mConner = a.getDimensionPixelSize(1, (int) (metrics.density * DEFAULT_CONNER));
    mEdge = a.getDimensionPixelSize(3, (int) (metrics.density * DEFAULT_EDGE));
    mMargin = (int) (metrics.density * DEFAULT_MARGIN);
    mPadding = a.getDimensionPixelSize(4, (int) (metrics.density * DEFAULT_PADDING));

    a.recycle();

    // On the arrow side, the padding equals the arrow height, so the text stays inside the
    // rectangular body.
    if (Direction.Down.equals(mDirection)) {
      setPadding(mPadding, mEdge, mPadding, 0);
    } else {
      setPadding(mPadding, 0, mPadding, mEdge);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The arrow defaults to the middle of the view; otherwise the stored centre is converted to a
    // local x. Example: width 100, left 50 and mCenterX 120 give 70.
    int centerX = mMeasuredWidth / 2;
    if (mCenterX != (centerX + left)) {
      centerX = mCenterX - left;
    }
    if (mMeasuredWidth > 0 && mMeasuredHeight > 0) {
      Bitmap bitmap = Bitmap.createBitmap(mMeasuredWidth, mMeasuredHeight, Bitmap.Config.ARGB_8888);
      Path path = new Path();
      if (Direction.Down.equals(mDirection)) {
        RectF rect = new RectF(0, mEdge, mMeasuredWidth, mMeasuredHeight);
        path.addRoundRect(rect, mConner, mConner, Path.Direction.CW);
        // The arrow is a triangle with a base mEdge wide and a height of mEdge, its tip on the
        // outer edge.
        path.moveTo(centerX - mEdge / 2, mEdge);
        path.lineTo(centerX, 0);
        path.lineTo(centerX + mEdge / 2, mEdge);
      } else {
        RectF rect = new RectF(0, 0, mMeasuredWidth, mMeasuredHeight - mEdge);
        path.addRoundRect(rect, mConner, mConner, Path.Direction.CW);
        path.moveTo(centerX - mEdge / 2, mMeasuredHeight - mEdge);
        path.lineTo(centerX, mMeasuredHeight);
        path.lineTo(centerX + mEdge / 2, mMeasuredHeight - mEdge);
      }
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(mBackgroundColor);

      Canvas canvas = new Canvas(bitmap);
      canvas.drawPath(path, paint);

      setBackground(new BitmapDrawable(getResources(), bitmap));
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = mMeasuredWidth;
    int height = mMeasuredHeight;

    Rect textBounds = new Rect();
    getPaint().getTextBounds(getText().toString(), 0, getText().length(), textBounds);

    // Width is the text's pixel width, plus padding on both sides, plus one arrow edge. Height is
    // the text size plus the padding plus the arrow height.
    mMeasuredWidth = textBounds.width() + mPadding * 2 + mEdge;
    mMeasuredHeight = (int) getTextSize() + mPadding + mEdge;

    setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
    // If the sizes recorded before this pass were zero, this is the first real measure. The
    // pending centre is applied now that the width is known.
    if (width == 0 || height == 0) {
      setCenterX(mCenterX);
    }
  }

  public void setCenterX(int centerX) {
    mCenterX = centerX;
    if (mMeasuredWidth > 0 && mMeasuredHeight > 0 && getParent() != null) {
      int screenWidth = ((View) getParent()).getWidth();

      ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
      // Example: with a parent 400 wide, a width of 100, a margin of 4 and a centre of 380, the
      // left margin is 330. That overflows 396, so it is clamped to 296. A centre of 20 would give
      // -30, which is raised to 4.
      marginLayoutParams.leftMargin = (int) (mCenterX - mMeasuredWidth / 2);
      if (marginLayoutParams.leftMargin < mMargin) {
        marginLayoutParams.leftMargin = mMargin;
      } else if (marginLayoutParams.leftMargin + mMeasuredWidth > screenWidth - mMargin) {
        marginLayoutParams.leftMargin = screenWidth - mMeasuredWidth - mMargin;
      }

      setLayoutParams(marginLayoutParams);
    }
  }

  public enum Direction {
    Any, Down, Up;

    public static Direction valueOf(int modeInt) {
      // Maps attribute values by ordinal: 1 is Down, 2 is Up, and anything else is Any, which
      // draws the way Up does.
      if (Down.ordinal() == modeInt) {
        return Down;
      }
      if (Up.ordinal() == modeInt) {
        return Up;
      }
      return Any;
    }
  }

}
