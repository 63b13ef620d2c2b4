/*
 * A ScrollView that reports each scroll change to one optional Callbacks listener, set through
 * setCallbacks. Only the new vertical offset is passed on; the horizontal and previous offsets are
 * dropped.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SegmentScrollView extends ScrollView {
  public SegmentScrollView(final Context context) {
    super(context);
  }

  public SegmentScrollView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public SegmentScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onScrollChanged(int currentScrollX, int currentScrollY, int previousScrollX, int previousScrollY) {
    // The superclass handles the change before the listener is told the new vertical offset. With
    // no listener set, nothing is reported.
    super.onScrollChanged(currentScrollX, currentScrollY, previousScrollX, previousScrollY);
    if (mCallbacks != null) {
      mCallbacks.onScrollChanged(currentScrollY);
    }
  }

  public interface Callbacks {
    void onScrollChanged(int currentScrollY);
  }

  private Callbacks mCallbacks;

  public void setCallbacks(Callbacks callbacks) {
    mCallbacks = callbacks;
  }

}
