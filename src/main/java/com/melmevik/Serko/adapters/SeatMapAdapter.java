/*
 * Feeds a scrollable seat grid with fixed row and column headers, and lets the user ask for a seat
 * change. The constructor pads every row of the given SeatMap with an empty cell at each end and
 * appends an extra row. getView then draws the fuselage sides, exit and wing marks, window shapes
 * or aisles in those null cells. Each seat cell is tagged with its seat id and uses this adapter
 * as its click listener. onClick finds the matching seat, and checkEmptySeat shows either an info
 * message or a confirmation dialog. Confirming marks the seat selected at once, sends a PUT
 * through ApiClient and reverts the mark if the request fails.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.SeatMap;
import com.melmevik.Serko.api.SeatMapRow;
import com.melmevik.Serko.api.SeatMapSeat;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.SeatRowTypes;
import com.melmevik.Serko.api.enums.SeatTypes;
import com.melmevik.Serko.api.requests.SeatChangeReqObj;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PutListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class SeatMapAdapter extends BaseTableAdapter implements View.OnClickListener {
	protected AlertDialog alertDialog;
	protected AlertDialog.Builder alertDialogBuilder;
	protected String selectedSeat;
	private int height;
	/**
	 * Seat waiting for confirmation in the change dialog; it is set before the dialog is built, so
	 * the positive button acts on this seat.
	 */
	private SeatMapSeat mySeat;
	private int width;
	private LayoutInflater inflater;

	private LinearLayout.LayoutParams lp;

	private int flightId;
	private int bookingId;
	private List<SeatMapRow> mItems = new ArrayList<>();
	/**
	 * Hosting activity, used for inflation, resources and dialogs, and cast to BaseActivity to
	 * register the request's Disposable.
	 */
	private final Activity that;

	/**
	 * Fixed cell size in dp, converted to pixels once in the constructor (40dp at density 2.0
	 * gives 80px) and returned for every row and column.
	 */
	private static final int WIDTH_DIP = 40;
	private static final int HEIGHT_DIP = 40;

	private boolean canSelectSeat;

	public SeatMapAdapter(Activity context, SeatMap item, int bookingId, int flightId, boolean canSelectSeat, String selectedSeat) {
		that = context;

		this.bookingId = bookingId;
		this.flightId = flightId;
		this.canSelectSeat = canSelectSeat;
		this.selectedSeat = selectedSeat;

		final Resources res = context.getResources();
		inflater = LayoutInflater.from(context);
		width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH_DIP, res.getDisplayMetrics()));
		height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT_DIP, res.getDisplayMetrics()));
		// The padding below goes into the SeatMap's own row lists, so the caller's object also
		// holds the extra null cells.
		mItems = item.rows;

		// Empty side cells at both ends of each row, plus a trailing empty row
		for (SeatMapRow row : mItems) {
			// After this, column 0 and the last column are always null, and getView draws them as
			// the left and right side; a row of 6 seats becomes 8 cells.
			row.seats.add(0, null);
			row.seats.add(null);
		}
		mItems.add(new SeatMapRow());
	}


	public SeatMapRow getSeatRow(int row) {
		return mItems.get(row);
	}

	/**
	 * Returns null both for padding cells and for any row whose seats list is null, so callers
	 * treat both as non-seat cells.
	 */
	public SeatMapSeat getSeatItem(int row, int column) {
		if (mItems.get(row).seats == null) {
			return null;
		}
		return mItems.get(row).seats.get(column);
	}

	@Override
	public int getRowCount() {
		return mItems.size();
	}

	@Override
	public int getColumnCount() {

		// The column count comes from the first row only, so every row is expected to have the
		// same number of cells after padding.
		return mItems.get(0).seats.size();
	}

	@Override
	public int getWidth(int column) {
		return width;
	}

	@Override
	public int getHeight(int row) {
		return height;
	}

	@Override
	public int getItemViewType(int row, int column) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int row, int column, View convertView, ViewGroup parent) {
		View view = convertView;

		// Row or column -1 marks the fixed header cells; the corner cell gets a column-header
		// layout with no text set.
		if (row == -1 && column == -1) {
			view = inflater.inflate(R.layout.seat_map_header_x, parent, false);
		} else if (row == -1) {
			view = inflater.inflate(R.layout.seat_map_header_x, parent, false);
			// Column header text is the first row's seat id with its digits stripped, so "12C"
			// becomes "C"; padding and aisle-divider columns stay blank.
			if (getSeatItem(0, column) != null
				&& getSeatItem(0, column).type != SeatTypes.AisleDivider) {
				((TextView) view.findViewById(R.id.text1)).setText(getSeatItem(0, column).id.replaceAll("\\d+" , ""));
			}
		} else if (column == -1) {
			view = inflater.inflate(R.layout.seat_map_header_y, parent, false);
			// Reads column 1 because column 0 is padding; non-digits are stripped, so "12C" shows
			// "12".
			if (getSeatItem(row, 1) != null) {
				((TextView) view.findViewById(R.id.text1)).setText(getSeatItem(row, 1).id.replaceAll("\\D+" , ""));
			}
		} else {

			SeatMapSeat seat = getSeatItem(row, column);

			// A null cell is padding or a gap: the left or right side layout is chosen by column,
			// then decorated by row type or window layout.
			if (getSeatItem(row, column) == null) {
				SeatMapRow rowTemp = getSeatRow(row);

				if (rowTemp != null) {
					if (column == 0) {
						view = inflater.inflate(R.layout.seat_map_side_left, parent, false);
					} else {
						view = inflater.inflate(R.layout.seat_map_side_right, parent, false);
					}

					// Row type takes priority, so an exit, wing or exit-wing row never reaches the
					// window check.
					if (rowTemp.type == SeatRowTypes.Exit) {
						((ImageView) view.findViewById(R.id.seat_side)).setImageResource(R.drawable.shape_seat_exit);
					} else if (rowTemp.type == SeatRowTypes.Wing) {
						view.findViewById(R.id.seat_side_wing).setBackgroundColor(that.getResources().getColor(R.color.header_dark));
					} else if (rowTemp.type == SeatRowTypes.ExitWing) {
						((ImageView) view.findViewById(R.id.seat_side)).setImageResource(R.drawable.shape_seat_exit);
						view.findViewById(R.id.seat_side_wing).setBackgroundColor(that.getResources().getColor(R.color.header_dark));
					} else if (rowTemp.windows != null) {
						switch (rowTemp.windows) {
							case LeftOnly:
								if (column == 0) {
									((ImageView) view.findViewById(R.id.seat_side)).setImageResource(R.drawable.shape_seat_window);
								}
								break;
							case RightOnly:
								// The last column index is the count minus one, so with 8 cells
								// only index 7 gets the right-hand window.
								if (column + 1 == getColumnCount()) {
									((ImageView) view.findViewById(R.id.seat_side)).setImageResource(R.drawable.shape_seat_window);
								}
								break;
							case BothSides:
								((ImageView) view.findViewById(R.id.seat_side)).setImageResource(R.drawable.shape_seat_window);
								break;
						}
					} else if (!(column == 0 || column + 1 == getColumnCount())) {
						view = inflater.inflate(R.layout.seat_map_aisle, parent, false);
					}
				}


			} else {
				if (seat.type == SeatTypes.AisleDivider) {
					view = inflater.inflate(R.layout.seat_map_aisle, parent, false);
				} else {
					view = inflater.inflate(R.layout.seat_map_seat, parent, false);

					// Empty and EmptyVip keep the empty shape; any other type that is neither
					// selected nor colleague is drawn as occupied.
					int seatType = R.drawable.shape_seat_empty;

					if (seat.type != SeatTypes.Empty && seat.type != SeatTypes.EmptyVip) {
						if (seat.type == SeatTypes.Selected || seat.type == SeatTypes.SelectedVip) {
							seatType = R.drawable.shape_seat_selected;
						} else if (seat.type == SeatTypes.Colleague || seat.type == SeatTypes.ColleagueVip) {
							seatType = R.drawable.shape_seat_colleague;
						} else {
							seatType = R.drawable.shape_seat_occupied;
						}
					}

					view.findViewById(R.id.seat_image).setBackgroundResource(seatType);

					// Only these three VIP variants add a star image on top of the background
					// shape.
					if (seat.type == SeatTypes.EmptyVip || seat.type == SeatTypes.SelectedVip
							|| seat.type == SeatTypes.ColleagueVip) {
						((ImageButton) view.findViewById(R.id.seat_image)).setImageResource(R.drawable.seatmap_white_star);
					}

				}

				if (view != null) {
					// The seat id tag lets onClick find the seat again; aisle dividers get neither
					// tag nor listener.
					if (seat != null && seat.type != SeatTypes.AisleDivider) {
						view.setTag(seat.id);
						view.setOnClickListener(this);
					}

				}
			}
		}

		return view;
	}

	@Override
	public void onClick(View view) {
		// Scans every row for the first seat whose id text equals the clicked view's tag, then
		// leaves both loops through the label.
		loop:
		for (SeatMapRow row : mItems) {
			for (SeatMapSeat seat : row.seats) {
				if (seat != null) {
					// Both sides are built by string concatenation, so the tag and id are compared
					// by their text form.
					if (("" + view.getTag()).equals("" + seat.id)) {
						checkEmptySeat(seat);
						break loop;
					}
				}
			}
		}
	}

	private void checkEmptySeat(final SeatMapSeat mySeat) {
		// Both the profile flag and this adapter's flag must allow changes; otherwise only an info
		// dialog appears.
		if (AppApplication.getProfile().changeSeat && canSelectSeat) {
			// Booking and flight ids handed to PutListener along with the seat-change action.
			final Bundle bundle = new Bundle();
			bundle.putInt("booking_id", bookingId);
			bundle.putInt("flight_id", flightId);

			this.mySeat = mySeat;

			alertDialogBuilder = new AlertDialog.Builder(that);

			// Any seat that is not empty ends here without a request: the user's own selection
			// gets a dialog, any other seat a short toast with its label.
			if (this.mySeat.type != SeatTypes.Empty && this.mySeat.type != SeatTypes.EmptyVip) {
				if (this.mySeat.type == SeatTypes.Selected || this.mySeat.type == SeatTypes.SelectedVip) {
					UtilsApp.notificationDialog(that, String.format(that.getString(R.string.seat), mySeat.id),
							that.getString(R.string.seat_already_selected), that.getString(R.string.alert_close)).show();
				} else {
					Toast.makeText(that, String.format(that.getString(R.string.seat), mySeat.id), Toast.LENGTH_SHORT).show();
				}
			} else {
				alertDialogBuilder
						.setTitle(String.format(that.getString(R.string.seat_change_to_seat),
								this.mySeat.id + "?"))
						.setMessage(that.getString(R.string.seat_charges_may_apply))
						.setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
						.setPositiveButton(that.getString(R.string.alert_change_seat), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppApplication.ProgressbarVisible(true);
								// The seat is marked before the request is sent; only Empty or
								// EmptyVip seats reach this point, so Empty maps to Selected and
								// EmptyVip to SelectedVip.
								SeatMapAdapter.this.mySeat.type = SeatMapAdapter.this.mySeat.type == SeatTypes.Empty ? SeatTypes.Selected : SeatTypes.SelectedVip;

								SeatChangeReqObj seat = new SeatChangeReqObj();
								seat.seatNumber = SeatMapAdapter.this.mySeat.id;

								PutListener listener = new PutListener(that, Action.ACTION_AIR_SEAT_CHANGE, true, bundle);

								// Observable.just(true) with flatMap puts off the API call until
								// subscription, and ApiClient.mySchedulers sets the threads it
								// runs and reports on.
								Disposable disposable = Observable.just(true)
										.flatMap(value -> ApiClient.getApiService().putAirSeat(bookingId, flightId, seat))
										.compose(ApiClient.mySchedulers())
										.subscribe(response -> listener.onRequestSuccess(response),
												errorResponse -> {
													// On failure the early mark is undone, Selected back
													// to Empty and SelectedVip back to EmptyVip, before
													// the listener reports the error.
													mySeat.type = mySeat.type == SeatTypes.Selected ? SeatTypes.Empty : SeatTypes.EmptyVip;
													listener.onRequestFailure(errorResponse);
												});

								((BaseActivity) that).addDisposable(disposable);

							}
						});

				// create alert dialog
				alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		} else {
			// Shown when seat changes are not allowed for this profile or this flight.
			UtilsApp.notificationDialog(that, that.getString(R.string.alert_info),
					that.getString(R.string.seat_contact_agent), that.getString(R.string.alert_close)).show();
		}
	}

}
