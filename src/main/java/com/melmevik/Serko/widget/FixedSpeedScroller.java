package com.melmevik.Serko.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that ignores the duration it is asked for and always scrolls in DURATION ms. Set into
 * a ViewPager's mScroller field, every page change then takes the same time.
 */
public class FixedSpeedScroller extends Scroller {

  private static final int DURATION = 500;

  public FixedSpeedScroller(Context context, Interpolator interpolator) {
    super(context, interpolator);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy) {
    super.startScroll(startX, startY, dx, dy, DURATION);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    super.startScroll(startX, startY, dx, dy, DURATION);
  }
}
