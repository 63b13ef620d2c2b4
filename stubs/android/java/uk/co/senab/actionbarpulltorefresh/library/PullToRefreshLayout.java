// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library
// .PullToRefreshLayout): a frame that turns a downward drag, started while its content is
// scrolled to the top, into the listener's onRefreshStarted, and draws a bar across its top while
// refreshing.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    /** A pull this far down, as a share of the layout height, starts a refresh. */
    private static final float REFRESH_SCROLL_DISTANCE = 0.5f;

    private final int touchSlop;
    private final Paint barPaint = new Paint();
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float downY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        barPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        if (this.refreshing != refreshing) {
            this.refreshing = refreshing;
            invalidate();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing && onRefreshListener != null && event.getY() - downY > touchSlop
                        && !contentCanScrollUp()) {
                    pulling = true;
                }
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return onRefreshListener != null;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && !refreshing && onRefreshListener != null && event.getY() - downY > touchSlop
                        && !contentCanScrollUp()) {
                    pulling = true;
                }
                // Nothing is drawn while the pull grows; the library instead fills its header's
                // progress bar as the pull nears this distance.
                if (pulling && event.getY() - downY > getHeight() * REFRESH_SCROLL_DISTANCE) {
                    pulling = false;
                    setRefreshing(true);
                    onRefreshListener.onRefreshStarted(getChildCount() > 0 ? getChildAt(0) : this);
                }
                return true;
            default:
                pulling = false;
                return true;
        }
    }

    /** Whether any child can still scroll up, so the drag belongs to it and not to a refresh. */
    public boolean contentCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The library shows its header over the action bar while refreshing, not this 4 dp bar.
        if (refreshing) {
            canvas.drawRect(0, 0, getWidth(), 4 * getResources().getDisplayMetrics().density, barPaint);
        }
    }
}
