// Stand-in for TableFixHeaders (com.inqbarna.tablefixheaders.TableFixHeaders): a table that lays
// out every cell of its adapter, sized by getWidth/getHeight, with the header row (-1) fixed at the
// top, the header column (-1) fixed at the left and the corner cell over both. A drag scrolls the
// body under the headers. Cells are rebuilt on setAdapter and on notifyDataSetChanged (no view
// recycling).
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.List;

public class TableFixHeaders extends ViewGroup {

    private final int touchSlop;
    private final List<int[]> cellPositions = new ArrayList<>();
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildCells();
        }
    };
    private BaseTableAdapter adapter;
    private int scrollXOffset;
    private int scrollYOffset;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(BaseTableAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        rebuildCells();
    }

    public BaseTableAdapter getAdapter() {
        return adapter;
    }

    /** Asks the adapter for every cell again; the body first, so the headers are drawn over it. */
    public void rebuildCells() {
        removeAllViews();
        cellPositions.clear();
        scrollXOffset = 0;
        scrollYOffset = 0;
        if (adapter != null) {
            int rows = adapter.getRowCount();
            int columns = adapter.getColumnCount();
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    addCell(row, column);
                }
            }
            for (int column = 0; column < columns; column++) {
                addCell(-1, column);
            }
            for (int row = 0; row < rows; row++) {
                addCell(row, -1);
            }
            addCell(-1, -1);
        }
        requestLayout();
        invalidate();
    }

    public void addCell(int row, int column) {
        View cell = adapter.getView(row, column, null, this);
        if (cell != null) {
            // As the library does, each cell carries its row and column (the adapters' click listeners read them).
            cell.setTag(com.melmevik.Serko.R.id.tag_row, row);
            cell.setTag(com.melmevik.Serko.R.id.tag_column, column);
            cellPositions.add(new int[] {row, column});
            addView(cell);
        }
    }

    /** Left edge of a column in table coordinates, the header column (-1) being at 0. */
    public int columnLeft(int column) {
        int left = 0;
        for (int c = -1; c < column; c++) {
            left += adapter.getWidth(c);
        }
        return left;
    }

    /** Top edge of a row in table coordinates, the header row (-1) being at 0. */
    public int rowTop(int row) {
        int top = 0;
        for (int r = -1; r < row; r++) {
            top += adapter.getHeight(r);
        }
        return top;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int tableWidth = 0;
        int tableHeight = 0;
        if (adapter != null) {
            tableWidth = columnLeft(adapter.getColumnCount());
            tableHeight = rowTop(adapter.getRowCount());
            for (int i = 0; i < getChildCount(); i++) {
                int[] position = cellPositions.get(i);
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(adapter.getWidth(position[1]), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(adapter.getHeight(position[0]), MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(resolveSize(tableWidth, widthMeasureSpec), resolveSize(tableHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null) {
            return;
        }
        scrollXOffset = Math.max(0, Math.min(scrollXOffset, columnLeft(adapter.getColumnCount()) - getWidth()));
        scrollYOffset = Math.max(0, Math.min(scrollYOffset, rowTop(adapter.getRowCount()) - getHeight()));
        for (int i = 0; i < getChildCount(); i++) {
            int[] position = cellPositions.get(i);
            int left = columnLeft(position[1]) - (position[1] == -1 ? 0 : scrollXOffset);
            int top = rowTop(position[0]) - (position[0] == -1 ? 0 : scrollYOffset);
            View cell = getChildAt(i);
            cell.layout(left, top, left + cell.getMeasuredWidth(), top + cell.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && (Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop)) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollXOffset += (int) (lastX - event.getX());
            scrollYOffset += (int) (lastY - event.getY());
            requestLayout();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
