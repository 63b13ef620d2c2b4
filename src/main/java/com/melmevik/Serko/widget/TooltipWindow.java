/*
 * A popup window whose content is an inflated tooltip layout. show measures the tooltip and places
 * the popup centred horizontally just above the anchor view, in screen coordinates.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.melmevik.Serko.R;

public class TooltipWindow extends PopupWindow {

  private View mRootView;
  private com.melmevik.Serko.widget.tooltip.TooltipView mTooltipView;
  private CharSequence mText;

  public TooltipWindow(Context context) {
    this(context, null);
  }

  public TooltipWindow(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TooltipWindow(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  public void init(Context context, AttributeSet attrs, int defStyle) {
    LayoutInflater inflater = LayoutInflater.from(context);
    mRootView = inflater.inflate(R.layout.tooltip_layout, null);

    // Get views
    mTooltipView = (com.melmevik.Serko.widget.tooltip.TooltipView) mRootView.findViewById(R.id.tooltip);

    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

    // The transparent drawable leaves only the tooltip's own background visible. The window wraps
    // its content in both directions.
    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setOutsideTouchable(true);
    setTouchable(true);
    setFocusable(true);

    setContentView(mRootView);
  }

  public void setText(CharSequence text) {
    // The tooltip view is updated only when a different object reference is passed.
    if (mText != text) {
      if (mTooltipView != null) {
        mTooltipView.setText(text);
      }
      mText = text;
    }
  }

  public void show(View anchor) {
    int location[] = new int[2];
    anchor.getLocationOnScreen(location);
    Rect anchorRect =
        new Rect(location[0], location[1], location[0] + anchor.getWidth(),
            location[1] + anchor.getHeight());

    // Unspecified specs let the tooltip take its natural size, and that size decides where the
    // window goes.
    int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    mRootView.measure(widthSpec, heightSpec);
    mTooltipView.measure(widthSpec, heightSpec);

    int windowWidth = mTooltipView.getMeasuredWidth();
    int windowHeight = mTooltipView.getMeasuredHeight();

    // Example: an anchor at screen x 200 with top 500 and width 80, and a tooltip 120 by 40, place
    // the window at x 180 and y 460.
    int xPos = anchorRect.centerX() - windowWidth / 2;
    int yPos = anchorRect.top - windowHeight;
    // The tooltip view is given the anchor's centre x and top before the window is shown at the
    // computed position.
    mTooltipView.showAtLocation(null, Gravity.CENTER, anchorRect.centerX(), anchorRect.top);
    showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
  }
}
