/*
 * Supplies a fixed-header table with a seat map. setData copies the rows, pads each row's seats
 * with a null cell at both ends for the cabin sides, and appends one blank row. getView chooses a
 * layout per cell. Column headers show the letters of row 0's seat ids and row headers the digits.
 * Null cells become side pieces marked for exit, wing or windows, or aisle pieces. Real seats get
 * an image for their state, with a star for VIP types. Every cell has the same size, converted
 * from dp to pixels once, and seat clicks go to the OnTableItemClicked listener.
 */
package com.melmevik.Serko.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.SeatMap;
import com.melmevik.Serko.api.SeatMapColleague;
import com.melmevik.Serko.api.SeatMapRow;
import com.melmevik.Serko.api.SeatMapSeat;
import com.melmevik.Serko.api.enums.SeatRowTypes;
import com.melmevik.Serko.api.enums.SeatTypes;

import java.util.ArrayList;
import java.util.List;

public class MapAdapter extends BaseTableAdapter {

    /**
     * Converted to pixels in the constructor; at a display density of 2.0, 40 dp becomes 80
     * pixels.
     */
    private static final int WIDTH_DIP = 40;
    private static final int HEIGHT_DIP = 40;
    private List<SeatMapRow> mSeatRows = new ArrayList<>();
    private List<SeatMapColleague> mSeatColleagues = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;
    private OnTableItemClicked mListener;

    private int mWidth;
    private int mHeight;

    public MapAdapter(Context context, OnTableItemClicked listener) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;

        mWidth = Math.round(TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH_DIP,
                        getResources().getDisplayMetrics()));
        mHeight = Math.round(TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT_DIP,
                        getResources().getDisplayMetrics()));
    }

    @Override
    public int getRowCount() {
        return mSeatRows.size();
    }

    @Override
    public int getColumnCount() {
        // The column count comes from the first row only, so every row is expected to have as many
        // cells. After setData this includes the two padding nulls.
        return mSeatRows.size() > 0 ? mSeatRows.get(0).seats.size() : 0;
    }

    @Override
    public int getWidth(int column) {
        return mWidth;
    }

    @Override
    public int getHeight(int row) {
        return mHeight;
    }

    @Override
    public View getView(final int row, final int column, View convertView, ViewGroup parent) {
        View view = convertView;

        // The corner cell, where both indexes are -1, gets an empty header.
        if (row == -1 && column == -1) {
            view = mInflater.inflate(R.layout.seat_map_header_x, parent, false);
        } else if (row == -1) {
            view = mInflater.inflate(R.layout.seat_map_header_x, parent, false);
            // Labels come from row 0's seat in the column with digits stripped, so "12A" gives
            // "A". Aisle dividers and padding nulls stay blank.
            if (getSeatItem(0, column) != null && !(getSeatItem(0, column).type == SeatTypes.AisleDivider)) {
                ((TextView) view.findViewById(R.id.text1)).setText(getSeatItem(0, column).id.replaceAll("\\d+", ""));
            }
        } else if (column == -1) {
            view = mInflater.inflate(R.layout.seat_map_header_y, parent, false);
            // Column 1 is the first real seat after the left padding; only its digits are kept, so
            // "12A" gives "12".
            if (getSeatItem(row, 1) != null) {
                ((TextView) view.findViewById(R.id.text1)).setText(getSeatItem(row, 1).id.replaceAll("\\D+", ""));
            }
        } else {
            SeatMapSeat seat = getSeatItem(row, column);
            // A null cell is either a padding side or part of a row without a seat list, such as
            // the trailing blank row.
            if (getSeatItem(row, column) == null) {
                SeatMapRow row1 = getSeatRow(row);
                if (row1 != null) {
                    // Column 0 uses the left-side layout and any other null column uses the
                    // right-side one. The final else may still turn it into an aisle.
                    if (column == 0) {
                        view = mInflater.inflate(R.layout.seat_map_side_left, parent, false);
                    } else {
                        view = mInflater.inflate(R.layout.seat_map_side_right, parent, false);
                    }

                    // Exit and wing markings take precedence; window settings are checked only for
                    // rows of other types.
                    if (row1.type == SeatRowTypes.Exit) {
                        ((ImageView) view.findViewById(R.id.seat_side)).setImageResource(R.drawable.shape_seat_exit);
                    } else if (row1.type == SeatRowTypes.Wing) {
                        view.findViewById(R.id.seat_side_wing).setBackgroundColor(getResources().getColor(R.color.header_dark));
                    } else if (row1.type == SeatRowTypes.ExitWing) {
                        ((ImageView) view.findViewById(R.id.seat_side)).setImageResource(R.drawable.shape_seat_exit);
                        view.findViewById(R.id.seat_side_wing).setBackgroundColor(getResources().getColor(R.color.header_dark));
                    } else if (row1.windows != null) {
                        switch (row1.windows) {
                            case LeftOnly:
                                if (column == 0) {
                                    ((ImageView) view.findViewById(R.id.seat_side)).setImageResource(R.drawable.shape_seat_window);
                                }
                                break;
                            case RightOnly:
                                // A right-only window is drawn only on the last column, which is
                                // the right padding cell.
                                if ((column + 1) == getColumnCount()) {
                                    ((ImageView) view.findViewById(R.id.seat_side)).setImageResource(R.drawable.shape_seat_window);
                                }
                                break;
                            case BothSides:
                                ((ImageView) view.findViewById(R.id.seat_side)).setImageResource(R.drawable.shape_seat_window);
                                break;
                        }
                    } else {
                        // A row with no special type and no window setting turns its interior null
                        // cells into aisles; the outer cells keep the side layout.
                        if (column > 0 && (column + 1) < getColumnCount()) {
                            view = mInflater.inflate(R.layout.seat_map_aisle, parent, false);
                        }
                    }
                } else {
                    view = convertView;
                }
            } else {
                if (seat.type == SeatTypes.AisleDivider) {
                    view = mInflater.inflate(R.layout.seat_map_aisle, parent, false);
                } else {
                    view = mInflater.inflate(R.layout.seat_map_seat, parent, false);

                    int imageSrc;

                    // Empty, selected and colleague seats, VIP or not, get their own shape; every
                    // other seat type is drawn as occupied.
                    if (seat.type == SeatTypes.Empty || seat.type == SeatTypes.EmptyVip) {
                        imageSrc = R.drawable.shape_seat_empty;

                    } else if (seat.type == SeatTypes.Selected || seat.type == SeatTypes.SelectedVip) {
                        imageSrc = R.drawable.shape_seat_selected;
                    } else if (seat.type == SeatTypes.Colleague || seat.type == SeatTypes.ColleagueVip) {
                        imageSrc = R.drawable.shape_seat_colleague;
                    } else {
                        imageSrc = R.drawable.shape_seat_occupied;
                    }

                    view.findViewById(R.id.seat_image).setBackgroundResource(imageSrc);

                    // VIP variants add a white star on top of the state background.
                    if (seat.type == SeatTypes.EmptyVip || seat.type == SeatTypes.SelectedVip  || seat.type == SeatTypes.ColleagueVip) {
                        ((ImageButton) view.findViewById(R.id.seat_image)).setImageResource(R.drawable.seatmap_white_star);
                    }
                }

                // Only real, non-aisle seats get a listener. It looks the seat up again from the
                // view's tag_row and tag_column tags, not from the captured row and column.
                if (view != null && seat != null && !(seat.type == SeatTypes.AisleDivider)) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onItemClicked(getSeatItem((Integer) v.getTag(R.id.tag_row), ((Integer) v.getTag(R.id.tag_column))));
                            }
                        }
                    });
                }
            }
        }

        return view;
    }

    @Override
    public int getItemViewType(int row, int column) {
        if (row == -1 && column == -1) {
            return ViewType.SPACE.ordinal();
        } else if (row == -1) {
            return ViewType.ROW_HEADER.ordinal();
        } else if (column == -1) {
            return ViewType.COL_HEADER.ordinal();
        } else {
            return ViewType.SEAT_ITEM.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    public SeatMapSeat getSeatItem(int row, int column) {
        // Returns null for a row without a seat list; indexes out of range throw.
        if (mSeatRows.get(row).seats == null) {
            return null;
        }
        return mSeatRows.get(row).seats.get(column);
    }

    private SeatMapRow getSeatRow(int row) {
        return mSeatRows.get(row);
    }

    public void setData(SeatMap data) {

        // The lists are cleared first, so null data leaves an empty table.
        mSeatRows.clear();
        mSeatColleagues.clear();

        if (data != null) {

            mSeatRows.addAll(data.rows);
            mSeatColleagues.addAll(data.colleagues);

            // These adds change the SeatMapRow objects' own seat lists, so passing the same
            // SeatMap again adds another pair of nulls to each row.
            for (SeatMapRow row : mSeatRows) {
                row.seats.add(0, null);
                row.seats.add(null);
            }

            // The blank row added last has no seats of its own; getSeatItem treats it as a row of
            // null cells.
            mSeatRows.add(new SeatMapRow());
        }

        notifyDataSetChanged();
    }

    private Resources getResources() {
        return mContext.getResources();
    }

    enum ViewType {
        COL_HEADER, ROW_HEADER, SEAT_ITEM, SPACE
    }

    /**
     * Receives the clicked SeatMapSeat typed as Object.
     */
    public interface OnTableItemClicked {
        public void onItemClicked(Object object);
    }
}
