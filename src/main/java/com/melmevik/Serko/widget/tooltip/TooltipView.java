/*
 * A TextView that draws itself as a speech-bubble tooltip: a rounded rectangle with a triangular
 * pointer aimed at a stored anchor point, filled with a background color and given a blurred drop
 * shadow. Callers anchor it with showAtLocation, which records the point and the size of the area
 * it must fit in. Each later measure or layout pass then calls updateLayout. When a parent was
 * given, updateLayout positions the view through FrameLayout margins, then rebuilds the bubble
 * bitmap and installs it as the background. Padding reserves room for the shadow and for the
 * pointer, and setDirection moves that room when the pointer flips.
 */
package com.melmevik.Serko.widget.tooltip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;

public class TooltipView extends TextView {
    private static final String LOG_TAG = TooltipView.class.getSimpleName();;

    private static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#24A8FC");
    private static final int DEFAULT_SHADOW_COLOR = Color.parseColor("#FF101010");
    /**
     * These fallbacks go to getDimensionPixelSize, so they are taken as raw pixels, not
     * density-scaled values.
     */
    private static final int DEFAULT_CORNER_RADIUS = 5;
    private static final int DEFAULT_EDGE = 10;
    private static final int DEFAULT_PADDING_WIDTH = 10;
    private static final int DEFAULT_SHADOW_WIDTH = 5;
    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    private static final int DEFAULT_TEXT_SIZE = 14;
    /**
     * Name looked up in AppApplication.fonts when the layout gives no typeface attribute.
     */
    private static final String DEFAULT_TYPEFACE = "generic-regular";

    /**
     * Ordinals match the integer direction attribute: 0 Any, 1 Down, 2 Up. Only Up puts the
     * pointer on top; Any and Down both draw it at the bottom.
     */
    public static enum Direction {
        Any,
        Down,
        Up;
        /**
         * Maps an ordinal back to a constant; any value other than 1 or 2, including out-of-range
         * ones, yields Any.
         */
        public static Direction valueOf(int value) {
            if (Direction.Down.ordinal() == value) return Direction.Down;
            if (Direction.Up.ordinal() == value) return Direction.Up;
            return Direction.Any;
        }
    };

    /**
     * -1 in either coordinate means the view has not been anchored; isAttached checks for it.
     */
    private int mLocationX = -1;
    private int mLocationY = -1;
    /**
     * Width and height of the area the tooltip is clamped to: the parent's size, or the display
     * size when no parent was given.
     */
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;

    private Paint mPaint;

    private int mBackgroundColor;
    private int mCornerRadius;
    private int mEdge;
    private int mShadow;
    private int mShadowColor;
    private int mDirection;
    private int mPadding;
    private int mMeasuredWidth;
    private int mMeasuredHeight;
    private int mTextColor;
    private int mTextSize;
    private String mTypeface;
    /**
     * Non-null means the view is placed by margins inside this parent; null means updateLayout
     * reads back the view's own screen position.
     */
    private View mParent;

    public TooltipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public TooltipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TooltipView(Context context) {
        this(context, null);
    }

    private void init(AttributeSet attrs, int defStyle) {
        getResources();
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TooltipView, defStyle, 0);

        mBackgroundColor = a.getInt(
                R.styleable.TooltipView_toolTipBackgroundColor,
                DEFAULT_BACKGROUND_COLOR);

        mShadowColor = a.getInt(
                R.styleable.TooltipView_shadowColor, DEFAULT_SHADOW_COLOR);


        mTextColor = a.getInt(
                R.styleable.TooltipView_textColor, DEFAULT_TEXT_COLOR);

        // The default 0 is Direction.Any, which draws the pointer at the bottom.
        mDirection = a.getInt(
                R.styleable.TooltipView_direction, 0);

        mCornerRadius = a.getDimensionPixelSize(
                R.styleable.TooltipView_toolTipCornerRadius, DEFAULT_CORNER_RADIUS);

        mEdge = a.getDimensionPixelSize(
                R.styleable.TooltipView_edge, DEFAULT_EDGE);

        mPadding = a.getDimensionPixelSize(
                R.styleable.TooltipView_padding, DEFAULT_PADDING_WIDTH);

        mShadow = a.getDimensionPixelSize(
                R.styleable.TooltipView_shadow, DEFAULT_SHADOW_WIDTH);

        mTypeface = a.getString(R.styleable.TooltipView_typeface);
        if (mTypeface == null) {
            mTypeface = DEFAULT_TYPEFACE;
        }

        // Text size comes from a text appearance style, defaulting to the platform small
        // appearance.
        int textStyle = a.getResourceId(
                R.styleable.TooltipView_textStyle,
                android.R.style.TextAppearance_Small);


        final TypedArray b = getContext()
                .obtainStyledAttributes(textStyle, R.styleable.TextAppearance);

        mTextSize = b.getDimensionPixelSize(
                R.styleable.TextAppearance_android_textSize, DEFAULT_TEXT_SIZE);
        b.recycle();

        a.recycle();

        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        setTextColor(mTextColor);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        setTypeface(AppApplication.fonts.getFont(mTypeface));

        // Example with defaults (padding 10, shadow 5, edge 10, direction Any): left 15, right 15,
        // top 10, bottom 25, leaving space for the bottom pointer and shadow.
        int left = mPadding + mShadow;
        int right = mPadding + mShadow;
        // The bubble starts at the top edge, so no shadow space is reserved there
        int top = mPadding;
        int bottom = mPadding + mShadow;

        if (mDirection == Direction.Up.ordinal()) {
            top += mEdge;
        } else {
            bottom += mEdge;
        }

        setPadding(left, top, right, bottom);


        // Uses software drawing because the blur mask filter used for the shadow is not applied by
        // hardware-accelerated drawing on many platform versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Returns a new dstWidth by dstHeight bitmap holding bm with a blurred, offset shadow behind
     * it. Note that height comes before width in the parameters. scaleToFit stays the identity, so
     * bm is drawn unscaled at the origin. The caller keeps ownership of bm.
     */
    public Bitmap addShadow(Bitmap bm, int dstHeight, int dstWidth, int color,
                                   int size, float dx, float dy) {
        Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);

        Matrix scaleToFit = new Matrix();

        Matrix dropShadow = new Matrix();
        dropShadow.postTranslate(dx, dy);

        Canvas maskCanvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskCanvas.drawBitmap(bm, scaleToFit, paint);

        // SRC_OUT keeps the shifted copy only where the unshifted copy left the mask empty. The
        // mask therefore becomes the part of the shape that sticks out past the original by (dx,
        // dy).
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskCanvas.drawBitmap(bm, dropShadow, paint);

        // The blur radius is size pixels; NORMAL blurs both inside and outside the mask edge.
        BlurMaskFilter filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);


        Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas retCanvas = new Canvas(ret);
        // Drawing an ALPHA_8 bitmap uses the paint color, so the mask lands as a blurred patch in
        // the shadow color.
        retCanvas.drawBitmap(mask, 0, 0, paint);
        // The bubble goes on top so the shadow shows only around its offset edge.
        retCanvas.drawBitmap(bm, scaleToFit, null);
        mask.recycle();

        return ret;
    }

    /**
     * x is the view's left in the same coordinates as mLocationX. The rectangle is inset by
     * mShadow on the left, right and bottom to leave room for the shadow.
     */
    private Bitmap createBitmap(int x, int y, int width, int height) {
        RectF b = new RectF(mShadow, 0, width - mShadow, height - mShadow);
        Path path = new Path();

        // Pointer tip relative to the bitmap. Example: anchor 200 with the view's left at 150 puts
        // the tip 50 pixels in.
        float locationX = mLocationX - x;

        if (mDirection == Direction.Up.ordinal()) {
            b.top += mEdge;
            path.addRoundRect(b, mCornerRadius, mCornerRadius, Path.Direction.CW);
            // The triangle is an open subpath whose base lies on the rectangle's top edge and
            // whose tip reaches the bitmap's top. Filling closes the subpath.
            path.moveTo(locationX - mEdge, b.top);
            path.lineTo(locationX, b.top - mEdge);
            path.lineTo(locationX + mEdge, b.top);
        } else {
            b.bottom -= mEdge;
            path.addRoundRect(b, mCornerRadius, mCornerRadius, Path.Direction.CW);
            path.moveTo(locationX - mEdge, b.bottom);
            path.lineTo(locationX, b.bottom + mEdge);
            path.lineTo(locationX + mEdge, b.bottom);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        mPaint.setColor(mBackgroundColor);
        canvas.drawPath(path, mPaint);
        // Shadow blur equals mShadow, offset (mShadow - 3, mShadow). With the default 5 this gives
        // a blur of 5 and an offset of (2, 5).
        return addShadow(
                bitmap, height, width,
                mShadowColor, mShadow, mShadow - 3, mShadow);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilding here and in onMeasure means each pass allocates a fresh background bitmap
        // sized to the current bounds.
        updateLayout(right - left, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateLayout(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Clears margins and the old bubble so a stale background is not stretched to the new text
     * size. The margins are cleared only when the params are FrameLayout ones.
     */
    private void nullLayout() {
        if (this.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            this.setLayoutParams(params);
        }
        this.setBackground(new ColorDrawable(Color.TRANSPARENT));
    }

    private void updateLayout(int width, int height) {
        // Zero sizes are skipped because a bitmap cannot be created with zero width or height.
        // Unanchored views are skipped because there is no pointer target yet.
        if (width == 0 || height == 0 || !isAttached()) return;

        int locationX;
        int locationY;

        if (mParent == null) {
            int[] outLocation = new int[2];
            getLocationOnScreen(outLocation);
            locationX = outLocation[0];
            locationY = outLocation[1];
        } else {
            // Centers the view on the anchor and clamps it to the area. Example: anchor 980, width
            // 100, area 1000 gives 930, and 1030 > 1000, so the left becomes 900 and the pointer
            // sits 80 pixels in.
            locationX = (int) (mLocationX - (width / 2.0f));
            if (locationX < 0) {
                locationX = 0;
            } else if (locationX + width > mScreenWidth) {
                locationX = mScreenWidth - width;
            }

            // Up puts the view's top at the anchor so the upward pointer touches it; otherwise the
            // view's bottom sits at the anchor.
            if (mDirection == Direction.Up.ordinal()) {
                locationY = mLocationY;
            } else {
                locationY = mLocationY - height;
            }

            // Requires FrameLayout.LayoutParams on this view whenever a parent was given; any
            // other type fails the cast.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
            params.setMargins(locationX, locationY, 0, 0);
            this.setLayoutParams(params);
        }

        Bitmap bitmap = createBitmap(locationX, locationY, width, height);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        this.setBackground(drawable);
    }

    public boolean isAttached() {
        // An anchor of exactly -1 in either axis also counts as not anchored.
        return mLocationX != -1 && mLocationY != -1;
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    private Point getScreenSize() {
        Display display;
        WindowManager windowManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // API 13 and later use getSize; earlier releases use the older getWidth and getHeight.
        if (currentapiVersion >= 13) {
            display.getSize(outSize);
        } else {
            outSize.x = display.getWidth();
            outSize.y = display.getHeight();
        }
        return outSize;
    }

    /**
     * Only stores state. The requested layout pass then runs updateLayout, which positions the
     * view and builds the bubble.
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        mLocationX = x;
        mLocationY = y;

        if (parent == null) {
            Point size = getScreenSize();
            mScreenWidth = size.x;
            mScreenHeight = size.y;
        } else {
            mScreenWidth = parent.getWidth();
            mScreenHeight = parent.getHeight();
        }
        mParent = parent;

        invalidate();
        requestLayout();
        show();
    }

    public void offsetX(int x) {
        mLocationX += x;
        invalidate();
        requestLayout();
    }

    public void offsetY(int y) {
        // Subtracts, so a positive y moves the anchor up.
        mLocationY -= y;
        invalidate();
        requestLayout();
    }

    public int getDirection() {
        return mDirection;
    }

    public void setDirection(int direction) {
        if (mDirection != direction) {
            boolean wasUp = mDirection == Direction.Up.ordinal();
            boolean isUp = direction == Direction.Up.ordinal();
            mDirection = direction;
            // The pointer's edge padding moves only when switching between Up and not Up. Example:
            // going from Down to Up with top 10 and bottom 25 and an edge of 10 gives top 20 and
            // bottom 15. Switching between Any and Down changes no padding.
            if (wasUp != isUp) {
                int shift = isUp ? mEdge : -mEdge;
                setPadding(getPaddingLeft(), getPaddingTop() + shift,
                        getPaddingRight(), getPaddingBottom() - shift);
            }
            invalidate();
            requestLayout();
        }
    }

    /**
     * Stores the bubble fill color instead of setting a view background; the requested layout
     * rebuilds the bitmap with it.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidate();
        requestLayout();
    }

    /**
     * Only this String overload resets the bubble before a text change. Other CharSequence calls
     * go straight to TextView.setText and skip the reset.
     */
    public void setText(String text) {
        nullLayout();
        super.setText(text);
    }
}
