/*
 * Draws a radar-style view in which tracked beacons appear at distances from a person icon near
 * the bottom edge. onMeasure renders the static background into a bitmap on each measure pass:
 * concentric rings labelled in metres. It installs that bitmap as the view background and also
 * resets mMaxDistance to the outermost label. setDevices merges a new beacon list into mDevices at
 * most once every two seconds and keeps each surviving beacon's ripple state. onDraw places each
 * entry by its distance and list index, draws it, and reposts itself every 50 ms so the ripples
 * animate until the list is empty or the view detaches.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.estimote.sdk.Utils;
import com.melmevik.Serko.R;
import com.melmevik.Serko.database.model.DbBeacons;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 비콘 목록을 받아 가까운 비콘과 멀리 있는 비콘을 표시한다.
 * 액티비티나 프래그먼트에서는 setDevices() 함수를 호출해준다.
 */
public class BeaconRadarView extends View {

	private static final String	TAG				= "RadarView";

	private int mPrimaryColor;
	private int mSecondaryColor;
	/**
	 * Width of each ring band in pixels; it is also the scale unit, since distanceToPixel maps 5 m
	 * to twice this value.
	 */
	private int mRadius;
	private int mTextSize;
	private int mTextColor;
	/**
	 * Distance beyond which items are pinned to the edge; it starts from the attribute (default
	 * 40), but drawBackground overwrites it with the largest ring label, so after the first
	 * measure it depends on the view size.
	 */
	private int mMaxDistance;

	private int mItemDescTextSize;
	private int mItemNameTextSize;
	private int mItemDescTextColor;
	private int mItemNameTextColor;
	private int mItemCircleColor;
	private int mBackgroundColor;
	

	private Paint mPaint = new Paint();
	private Paint mItemPaint = new Paint();
	private int mWidth, mHeight;
	/**
	 * mMaxCircle is the ripple radius at which a ripple restarts (100 dp) and mCircleWidth is the
	 * ripple stroke width.
	 */
	private int mMaxCircle, mCircleWidth;
	private Bitmap mBitmap;
	/**
	 * Growth of a ripple radius per frame (5 dp); with mMaxCircle at 100 dp a ripple takes 20
	 * frames, about one second at the 50 ms redraw period.
	 */
	private int mPadding;
	
	/**
	 * Order matters: onDraw picks each item's placement from its index, and setDevices keeps
	 * surviving items in their previous order.
	 */
	private List<ObjectInfo> mDevices = new ArrayList<ObjectInfo>();
	private Date	mTimestamp;		// 마지막 갱신 시간

	private static final int DEFAULT_PRIMARY_COLOR = 0;
	private static final int DEFAULT_SECONDARY_COLOR = 0xFFFFFFFF;
	private static final int DEFAULT_ITEM_DESC_TEXT_COLOR	= 0xFFFFFFFF;
	private static final int DEFAULT_ITEM_NAME_TEXT_COLOR	= 0xFF000000;
	private static final int DEFAULT_ITEM_CIRCLE_COLOR	= 0xFFFFFFFF;
	private static final int DEFAULT_TEXT_COLOR	= 0xFF0000FF;
	private static final int DEFAULT_BACKGROUND_COLOR	= 0xFF0000FF;
	private static final int DEFAULT_MAX_CIRCLE_SIZE = 100;
	private static final int DEFAULT_RADIUS_SIZE = 30;
	private static final int DEFAULT_TEXT_SIZE = 24;
	private static final int DEFAULT_ITEM_DESC_TEXT_SIZE = 40;
	private static final int DEFAULT_CIRCLE_STROKE_WIDTH = 3;
	private static final int DEFAULT_ITEM_NAME_TEXT_SIZE = 15;
	private static final int DEFAULT_PADDING_SIZE = 5;
	
	/**
	 * Minimum time in milliseconds between accepted setDevices calls; DEFERRED_TIMEOUT is the
	 * redraw period while items exist.
	 */
	private static final int DEFAULT_TIMEOUT = 2000;
	private static final int DEFERRED_TIMEOUT = 50;
	private static final int MAXIMUM_DISTANCE = 40;
	
	public BeaconRadarView(Context context) {
		this(context, null);
	}
	
	public BeaconRadarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BeaconRadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Ripple sizes are given in dp and converted to pixels here, while the ring and text sizes
		// below default to raw pixels when no attribute is set.
		mMaxCircle = (int)(DEFAULT_MAX_CIRCLE_SIZE * dm.density);
		mCircleWidth = (int)(DEFAULT_CIRCLE_STROKE_WIDTH * dm.density);
		mPadding = (int)(DEFAULT_PADDING_SIZE * dm.density);
		
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.BeaconRadarView, defStyle, 0);
		
		mMaxDistance = a.getInt(R.styleable.BeaconRadarView_maxDistance, MAXIMUM_DISTANCE);
		
		mRadius = a.getDimensionPixelSize(R.styleable.BeaconRadarView_radius, DEFAULT_RADIUS_SIZE);
		mTextSize = a.getDimensionPixelSize(R.styleable.BeaconRadarView_textSize, DEFAULT_TEXT_SIZE);
		mItemDescTextSize = a.getDimensionPixelSize(R.styleable.BeaconRadarView_itemDescTextSize, DEFAULT_ITEM_DESC_TEXT_SIZE);
		mItemNameTextSize = a.getDimensionPixelSize(R.styleable.BeaconRadarView_itemNameTextSize, DEFAULT_ITEM_NAME_TEXT_SIZE);

		mBackgroundColor = a.getColor(R.styleable.BeaconRadarView_backgroundColor,
				DEFAULT_BACKGROUND_COLOR);
		mPrimaryColor = a.getColor(R.styleable.BeaconRadarView_primaryColor,
				DEFAULT_PRIMARY_COLOR);
		mSecondaryColor = a.getColor(R.styleable.BeaconRadarView_secondaryColor,
				DEFAULT_SECONDARY_COLOR);
		mTextColor = a.getColor(R.styleable.BeaconRadarView_textColor,
				DEFAULT_TEXT_COLOR);
		mItemDescTextColor = a.getColor(R.styleable.BeaconRadarView_itemDescTextColor,
				DEFAULT_ITEM_DESC_TEXT_COLOR);
		mItemNameTextColor = a.getColor(R.styleable.BeaconRadarView_itemNameTextColor,
				DEFAULT_ITEM_NAME_TEXT_COLOR);
		mItemCircleColor = a.getColor(R.styleable.BeaconRadarView_itemCircleColor,
				DEFAULT_ITEM_CIRCLE_COLOR);

		a.recycle();

		// Set up the paints for the background and the items
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setFakeBoldText(false);
		mPaint.setTextSize(mTextSize);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		mItemPaint.setAntiAlias(true);
		mItemPaint.setStyle(Paint.Style.FILL);
		mItemPaint.setFakeBoldText(false);
		mItemPaint.setTextSize(mTextSize);
		mItemPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the self-reposting redraw loop so the runnable does not run after the view leaves
		// its window.
		if (mPostInvalidate != null) {
			removeCallbacks(mPostInvalidate);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int len = mDevices.size();
		// Nothing is drawn until onMeasure has recorded a size, and the redraw loop is not
		// rescheduled when the list is empty, so it stops by itself.
		if (mWidth != 0 && mHeight != 0 && len != 0) {
			
			for (int k = 0; k < len; k++) {
			
				final ObjectInfo item = mDevices.get(k);
				double distance	= mMaxDistance;
				double radian;
							
				// 거리 정보가 없거나 최대 거리를 넘으면 최대 거리, 5m 미만은 5m로 표시
				if (item.distance != null && item.distance <= mMaxDistance) {
					if (item.distance < 5) {
						distance = 5;
					} else {
						distance = item.distance;
					}
				}
				
				// Near items are spread wide: below 10 m they sit 75 degrees off vertical, below
				// 15 m 30 degrees, and farther ones use getRadian, which aims toward the top
				// corners.
				if (distance < 10) {
					radian = Math.toRadians(75);
				} else if (distance < 15) {
					radian = Math.toRadians(30);
				} else {
					radian = getRadian();
				}
				
				// For example, with mRadius 30 a 12.34 m item rounds to 12.3 m and lands 147 px
				// from the ring center.
				int c = distanceToPixel(distance);

				int center = (getWidth() / 2);
				int cx = center;
				// Origin is the ring center used by drawBackground, two band widths above the
				// bottom edge.
				int cy = getHeight() - (mRadius * 2);
	
				// Index picks the side: with exactly two items they go left and right of center;
				// otherwise the first goes straight up, the second to the left, and every later
				// one to the right at its own angle.
				if (k == 0) {
					if (len == 2) {
						cx = center - (int)(Math.sin(radian) * c);
						cy = cy - (int)(Math.cos(radian) * c);
					} else {
						cy = cy - c;
					}
				} else if (k == 1) {
					if (len == 2) {
						cx = center + (int)(Math.sin(radian) * c);
						cy = cy - (int)(Math.cos(radian) * c);
					} else {
						cx = center - (int)(Math.sin(radian) * c);
						cy = cy - (int)(Math.cos(radian) * c);
					}
				} else {
					cx = center + (int)(Math.sin(radian) * c);
					cy = cy - (int)(Math.cos(radian) * c);
				}
				
				// Positions are stored on the item so the drawing overload below can read them.
				item.cx = cx;
				item.cy = cy;
				
				drawItem(canvas, item);
			}
			
			// Keeps redrawing while there are items so the ripples move. Any pending post is
			// removed first, so calls do not stack.
			removeCallbacks(mPostInvalidate);
			postDelayed(mPostInvalidate, DEFERRED_TIMEOUT);
		} 
	}

	/**
	 *  표시 항목을 그린다.
	 */
	private void drawItem(Canvas canvas, ObjectInfo item) {
		// After drawing, the ripple grows by mPadding each frame up to mMaxCircle and then
		// restarts at 0; a null radius also becomes 0, so a new item starts its ripple on the next
		// frame, while items with unknown distance keep a null radius and never show one.
		drawItem(canvas, item.cx, item.cy, item.radius, item.name, item.description);
		
		if (item.distance != null) {
			if (item.radius != null && item.radius < mMaxCircle) {
				item.radius = Math.min(item.radius + mPadding, (float) mMaxCircle);
			} else {
				item.radius = 0f;
			}
		}
	}

	/**
	 *  표시 항목을 그린다.
	 */
	private void drawItem(Canvas canvas, int cx, int cy, Float radius, String name, String desc) {
		
		if (radius != null) {
			mItemPaint.setColor(mItemCircleColor);
			// Alpha fades linearly with size: 255 at radius 0, 127 halfway, 0 at mMaxCircle.
			mItemPaint.setAlpha((int)(((mMaxCircle - radius) * 255) / mMaxCircle));
			mItemPaint.setStyle(Paint.Style.STROKE);
			mItemPaint.setStrokeWidth(mCircleWidth);
			canvas.drawCircle(cx, cy, radius, mItemPaint); // 물결
		}

		mItemPaint.setStyle(Paint.Style.FILL);
		
		mItemPaint.setColor(mItemDescTextColor);
		mItemPaint.setTextAlign(Paint.Align.CENTER);
		mItemPaint.setTextSize(mItemDescTextSize);

		canvas.drawText(desc, cx, cy, mItemPaint);

		Rect bounds = new Rect();
		// Bounds are measured while the paint still has the description size, so the name is
		// placed one description-line height below the description baseline.
		mItemPaint.getTextBounds(desc, 0, desc.length(), bounds);

		mItemPaint.setColor(mItemNameTextColor);
		mItemPaint.setTextSize(mItemNameTextSize);
		canvas.drawText(name, cx, cy + bounds.height(), mItemPaint);	// name
	}
	

	/**
	 * 배경 사용자 이미지와 거리표시 동심원을 그린다.
	 */
	private void drawBackground(Canvas canvas, int width, int height) {
		int cx = width / 2;
		int cy = height - mRadius;
		// Rings are drawn until they cover the larger of half the width and the height above the
		// bottom band; for example, 600x830 px with mRadius 30 gives max(300, 800)/30 = 26 rings.
		int maxRadian = Math.max(cx, cy);
		
		mPaint.setColor(mBackgroundColor);
		canvas.drawRect(0, 0, width, height, mPaint);
		
		Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beacon_person);
		// The y expression equals about height - 2*mRadius - bitmapHeight/2, centering the icon
		// vertically on the ring center.
		canvas.drawBitmap(mBitmap, (width - mBitmap.getWidth()) / 2,
				height - (mRadius * 4 + mBitmap.getHeight()) / 2, mPaint);
		
		int distance = 0;
		int maxDistance = 0;
		
		// Ring i fills the band between radius i*mRadius and (i+1)*mRadius in alternating colors;
		// the disk inside radius mRadius keeps the background color.
		for (int i = 1; i <= maxRadian / mRadius; i++) {
			mPaint.setColor((i % 2 == 1) ? mPrimaryColor : mSecondaryColor);
			drawDonut(cx, height - (mRadius * 2), mRadius * (i + 1), mRadius * i, canvas);
			
			if (i % 2 == 0) {
				// Only even rings are labelled, with i*5/2 metres, matching distanceToPixel: ring
				// 4 starts at 4*mRadius pixels, the pixel distance of 10 m.
				distance = (int)((i + (i % 2)) * 5 / 2);
				
				if (maxDistance < distance) {
					maxDistance = distance;
				}
				
				mPaint.setColor(mTextColor);
				mPaint.setTextAlign(Paint.Align.CENTER);
				
				String value = Integer.toString(distance);
				
				// The label is drawn inside ring i straight above the center, its baseline raised
				// from the ring's inner edge by half the spare band height so the text sits
				// centered in the band.
				canvas.drawText(value, cx, height - (mRadius * (i + 2)) - ((mRadius - mTextSize) / 2), mPaint);
			}
		}
		
		// Sets the pin distance to the outermost label; 26 rings, for example, give 65 m.
		mMaxDistance = maxDistance;
	}

	private void drawDonut(float cx, float cy, float outer, float inner, Canvas canvas) {
		Path path = new Path();
		// Even-odd filling of two concentric circles paints only the annulus between them; with
		// inner 0 the whole disk is filled.
		path.setFillType(Path.FillType.EVEN_ODD);

		RectF dst = new RectF(cx - outer, cy - outer, cx + outer,  cy + outer);
		path.addArc(dst, 0, 360);

		if (inner > 0f) {
			dst = new RectF(cx - inner, cy - inner, cx + inner,  cy + inner);
			path.addArc(dst, 0, 360);
		}

		path.close();

		canvas.drawPath(path, mPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure-spec sizes are used as given, and each measure pass re-renders the background
		// bitmap at that size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSize= MeasureSpec.getSize(widthMeasureSpec);
		int heightSize= MeasureSpec.getSize(heightMeasureSpec);
		
		mWidth = widthSize;
		mHeight = heightSize;
		
		if (mWidth > 0 && mHeight > 0) {
			if (mBitmap != null) {
				mBitmap = null;
			}

			Canvas canvas = new Canvas();
			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(mBitmap);

			drawBackground(canvas, mWidth, mHeight);

			setBackground(new BitmapDrawable(getResources(), mBitmap));
		}
	}
	
	/**
	 * 거리를 좌표로 수정해 줍니다.
	 */
	private int distanceToPixel(double m) {
		// 5 m maps to two band widths, matching the ring labels; the distance is first rounded to
		// one decimal.
		return (int) (((mRadius * 2) * round(m, 1)) / 5);
	}
	
	private double getRadian() {
		// Tangent is half the width over the height less one band; a 600x830 view with mRadius 30
		// gives atan2(300, 800), about 20.6 degrees from vertical.
		return Math.atan2((getWidth() / 2.0), (getHeight() - mRadius));
	}
	
	private double round(double val, int pos) {
		BigDecimal temp = new BigDecimal(val);
		// Half-up rounding at the given scale, so round(2.25, 1) gives 2.3.
		return temp.setScale(pos, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 *  Action Runnable.
	 */
	private Runnable    mPostInvalidate		= new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	/**
	 *  비컨 리스트를 설정합니다.
	 */
	public void setDevices(List<DbBeacons> beacons) {
		Date current = new Date();
		
		// Calls within two seconds of the last accepted call are dropped entirely, list included;
		// calls at 0, 1500 and 2100 ms accept the first and third, because a rejected call does
		// not move the timestamp.
		if (mTimestamp != null && DEFAULT_TIMEOUT > (current.getTime() - mTimestamp.getTime())) {
			return;
		} else {
			mTimestamp = current;
		}
		
		// The pending redraw is cancelled here; the invalidate at the end restarts the loop
		// through onDraw.
		removeCallbacks(mPostInvalidate); // 갱신 중지

		// A null list leaves mDevices unchanged but still redraws.
		if (beacons != null) {
			List<ObjectInfo> list = new ArrayList<ObjectInfo>();
			
			// First pass keeps existing items that are still present, in their old order and with
			// their ripple radius, refreshing distance and text; a beacon without ranging data
			// gets a null distance, a null radius and "???".
			for (ObjectInfo info : mDevices) {
				for (DbBeacons beacon : beacons) {
					if (info.id == beacon.getId()) {
						info.distance = beacon.beacon == null ? null : Utils.computeAccuracy(beacon.beacon);
						info.radius = beacon.beacon == null ? null : info.radius;
						info.description   = beacon.beacon == null ? "???" : Double.toString(round(Utils.computeAccuracy(beacon.beacon), 1)) + "m";
						list.add(info);
						break;
					}
				}
			}
			
			// Second pass appends beacons not already shown, in input order; items missing from
			// the new list are dropped by the replacement below.
			for (DbBeacons beacon : beacons) {
				ObjectInfo found = null;
				
				for (ObjectInfo info : mDevices) {
					if (info.id == beacon.getId()) {
						found = info;
						break;
					}
				}
				
				if (found == null) {
					ObjectInfo info = new ObjectInfo();
					info.id = beacon.getId();
					info.name = beacon.getName();
					info.distance = beacon.beacon == null ? null : Utils.computeAccuracy(beacon.beacon);
					info.radius = null;
					info.description = beacon.beacon == null ? "???" : Double.toString(round(Utils.computeAccuracy(beacon.beacon), 1)) + "m";
					list.add(info);
				}
			}
			
			mDevices.clear();
			mDevices.addAll(list);
		}

		invalidate();
	}

	///////////////////////////////////////////////////////////////////////////
	/**************************************************************************
	 *
	 * ObjectInfo
	 * 
	 **************************************************************************/
	final class ObjectInfo {
		/**
		 * Screen position recomputed by onDraw on every frame.
		 */
		public int cx;
		public int cy;
		/**
		 * Current ripple radius in pixels; null means no ripple is drawn.
		 */
		public Float radius;
		/**
		 * Distance in metres estimated from the beacon's ranging data, or null when unknown.
		 */
		public Double distance;
		public int id;
		public String name;
		public String description;
	}
}
