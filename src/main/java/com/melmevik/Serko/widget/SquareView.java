/*
 * A LinearLayout that measures its children as usual and then reports its own height as half of
 * the width measure spec it received.
 */
package com.melmevik.Serko.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareView extends LinearLayout {

  public SquareView(Context context) {
    super(context);
  }

  public SquareView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public SquareView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Children keep the sizes that super.onMeasure gave them; only this view's reported size
    // changes.
    setMeasuredDimension(widthMeasureSpec, widthMeasureSpec / 2);
  }
}
