/*
 * Shows the seat map for one flight of a booking and lets the user request a different seat.
 * onCreate reads the booking, flight and flag arguments and fetches the seat map.
 * SeatMapRequestListener then fills the fixed-header table and opens the sliding panel. A tapped
 * seat passes through checkEmptySeat to a confirmation dialog, which sends the change. On success,
 * SeatNumberRequestListener refreshes the concierge cards and reloads the booking, and
 * BookingItemRequestListener swaps the cached booking and shows the submitted dialog. The hosting
 * activity must implement OnSeatNumberChanged, which is told either to move to the next flight or
 * to cancel.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.MapAdapter;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.ErrorHandler;
import com.melmevik.Serko.api.SeatMap;
import com.melmevik.Serko.api.SeatMapSeat;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.SeatTypes;
import com.melmevik.Serko.api.requests.ConciergeCardsReqObj;
import com.melmevik.Serko.api.requests.SeatChangeReqObj;
import com.melmevik.Serko.api.responses.ErrorResponse;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.ConciergeUpdateRequestListener;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.widget.SlidingUpPanelLayout;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class BookTripSeatSelectFragment extends BaseFragment {

	private static final String SCREEN_NAME = "Change Seat";

	private ViewGroup rootView;
	private SlidingUpPanelLayout mLayout;
	private SegmentAir segmentAir;

	private int bookingId;
	private int flightId;
	private String flightNumber;
	private String selectedSeat;
	private boolean canSelectSeat;
	private boolean moreFlights;

	private TableFixHeaders tableFixHeaders;

	private OnSeatNumberChanged mOnSeatNumberChanged;

	/**
	 * Packs the values into the fragment arguments under the same keys that onCreate reads back,
	 * so any change to a key must be made in both places.
	 */
	public static BookTripSeatSelectFragment newInstance(int bookingId, int flightId, String pFlightNumber,
			String pSeat, boolean pCanSelectSeat, boolean pMoreFlights) {
		Bundle bundle = new Bundle();
		bundle.putInt("booking_id", bookingId);
		bundle.putInt("flight_id", flightId);
		bundle.putString("flight_number", pFlightNumber);
		bundle.putString("selected_seat", pSeat);
		bundle.putBoolean("can_select_seat", pCanSelectSeat);
		bundle.putBoolean("more_flights", pMoreFlights);
		BookTripSeatSelectFragment fragment = new BookTripSeatSelectFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCurrentScreen("Seat_Plan", null);
		Bundle bundle = getArguments();
		// Without arguments the fields keep their defaults and no seat map request is sent.
		if (bundle == null) return;

		bookingId = bundle.getInt("booking_id");
		flightId = bundle.getInt("flight_id");
		flightNumber = bundle.getString("flight_number", "");
		selectedSeat = bundle.getString("selected_seat", "");
		canSelectSeat = bundle.getBoolean("can_select_seat", false);
		moreFlights = bundle.getBoolean("more_flights", false);

		SeatMapRequestListener hotelSeatMapRequestListener = new SeatMapRequestListener();
		// The flatMap from just(true) defers the seat map call until subscribe runs, and both
		// outcomes are passed to SeatMapRequestListener. The Disposable goes to addDisposable so
		// the base fragment keeps hold of the subscription.
		Disposable disposable = Observable.just(true)
				.flatMap(boo -> ApiClient.getApiService().getAirSeatMap(bookingId, flightId))
				.compose(ApiClient.mySchedulers())
				.subscribe(
						segmentAirResponse ->
								hotelSeatMapRequestListener.onRequestSuccess(segmentAirResponse),
						throwable -> hotelSeatMapRequestListener.onRequestFailure(throwable));
		addDisposable(disposable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitleText(getString(R.string.seat_title_change_seats, flightNumber));
		// The inflated layout is kept in rootView, so a later onCreateView returns the same view
		// tree, with its adapter and panel state, instead of inflating again.
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(
					R.layout.seat_container, container, false);
			tableFixHeaders = (TableFixHeaders) rootView.findViewById(R.id.listSeats);
			mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
			// Sliding stays off until a seat map with at least one row arrives;
			// SeatMapRequestListener.onRequestSuccess turns it on.
			mLayout.setSlidingEnabled(false);

			// Only expand and collapse matter here: they swap the bottom title between the
			// pull-down and pull-up hints.
			mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
				@Override
				public void onPanelSlide(View panel, float slideOffset) {
				}

				@Override
				public void onPanelExpanded(View panel) {
					((TextView) rootView.findViewById(R.id.seatMapBottomTitle)).setText(getString(R.string.seat_pull_down_guide));
				}

				@Override
				public void onPanelCollapsed(View panel) {
					((TextView) rootView.findViewById(R.id.seatMapBottomTitle)).setText(getString(R.string.seat_pull_up_seatings));
				}

				@Override
				public void onPanelAnchored(View panel) {
				}
			});
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement OnSeatNumberChanged; any other activity fails fast
			// with a message that names it.
			mOnSeatNumberChanged = (OnSeatNumberChanged) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSeatNumberChanged");
		}
	}

	/**
	 * Used when the seat map has no rows. The button reads Next or Close depending on moreFlights,
	 * but either way it calls onSeatNumberChanged(flightId) and leaves the host to decide what
	 * comes next.
	 */
	protected void showAlertUnavailable() {
		UtilsApp.buildAlertDialog(getActivity(), getString(R.string.alert_title_warning),
				getString(R.string.seat_data_unavailable))
				.setPositiveButton(moreFlights ? R.string.alert_next : R.string.alert_close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mOnSeatNumberChanged != null) {
									mOnSeatNumberChanged.onSeatNumberChanged(flightId);
								}
							}
						}).show();
	}

	/**
	 * Confirms a change to the given seat. On confirm, the progress indicator appears and the seat
	 * is marked as selected before the request is sent; the failure path undoes that mark.
	 */
	protected void showAlertRequest(final SeatMapSeat seat) {
		UtilsApp.buildAlertDialog(getActivity(), getString(R.string.alert_title_change_seat, seat.id),
				getString(R.string.seat_charges_may_apply))
				.setNegativeButton(R.string.alert_cancel, new CancelDialogClickListener())
				.setPositiveButton(R.string.alert_change_seat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgress(true);

						// Optimistic mark: Empty becomes Selected, and any other type, in practice
						// EmptyVip from checkEmptySeat, becomes SelectedVip.
						seat.type = seat.type == SeatTypes.Empty ? SeatTypes.Selected : SeatTypes.SelectedVip;
						final SeatChangeReqObj reqObj = new SeatChangeReqObj();
						reqObj.seatNumber = seat.id;
						final SeatNumberRequestListener requestListener = new SeatNumberRequestListener();

						Disposable disposable = Observable.just(true)
								.flatMap(boo -> ApiClient.getApiService()
										.putAirSeat(bookingId, flightId, reqObj))
								.compose(ApiClient.mySchedulers())
								.subscribe(
										statusResponse ->
												requestListener.onRequestSuccess(statusResponse),
										throwable -> {
											// Reverses the mark: Selected goes back to Empty and
											// anything else goes to EmptyVip. For example,
											// EmptyVip becomes SelectedVip and then EmptyVip
											// again.
											seat.type = seat.type == SeatTypes.Selected ? SeatTypes.Empty : SeatTypes.EmptyVip;
											requestListener.onRequestFailure(throwable);
										});
						addDisposable(disposable);
					}
				}).show();
	}

	/**
	 * Shown after the updated booking has been stored. With moreFlights the host advances with
	 * this flightId; otherwise onCancel ends the flow.
	 */
	protected void showAlertSubmit() {
		UtilsApp.buildAlertDialog(getActivity(), getString(R.string.alert_title_seat_requested),
				getString(R.string.seat_change_submitted))
				.setPositiveButton(moreFlights ? R.string.alert_next : R.string.alert_close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mOnSeatNumberChanged != null) {
									if (moreFlights)
										mOnSeatNumberChanged.onSeatNumberChanged(flightId);
									else
										mOnSeatNumberChanged.onCancel();
								}
							}
						}).show();
	}

	/**
	 * The permission check comes first and reduces to "changeSeat is off or canSelectSeat is
	 * false". For example, changeSeat true with canSelectSeat false always gives the contact-agent
	 * dialog, whatever the seat type. Only after that is the seat type examined: empty seats open
	 * the request dialog, selected seats report they are already taken, and every other type only
	 * shows a toast with the seat id.
	 */
	private void checkEmptySeat(SeatMapSeat seat) {
		if (!AppApplication.getProfile().changeSeat
				|| (AppApplication.getProfile().changeSeat && !canSelectSeat)) {
			UtilsApp.notificationDialog(getActivity(), getString(R.string.alert_info),
					getString(R.string.seat_contact_agent),
					getString(R.string.alert_close)).show();
		} else if (seat.type == SeatTypes.Empty || seat.type == SeatTypes.EmptyVip) {
			showAlertRequest(seat);
		} else if (seat.type == SeatTypes.Selected || seat.type == SeatTypes.SelectedVip) {
			UtilsApp.notificationDialog(getActivity(), String.format(
					getActivity().getString(R.string.seat), seat.id),
					getString(R.string.seat_already_selected),
					getString(R.string.alert_close)).show();
		} else {
			Toast.makeText(getActivity(), String.format(getString(R.string.seat), seat.id),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Implemented by the hosting activity, which onAttach checks.
	 */
	public interface OnSeatNumberChanged {
		void onSeatNumberChanged(int flightId);

		void onCancel();
	}

	/**
	 * Receives the result of the seat change request.
	 */
	private class SeatNumberRequestListener {

		public void onRequestFailure(Throwable throwable) {
			UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
		}

		public void onRequestSuccess(StatusResponse statusResponse) {
			// Clears the bookings held in CacheUtils once the change is accepted.
			CacheUtils.bookings = null;

			// Two independent requests start here. The concierge card refresh stores its response
			// in CacheUtils. The booking reload is the one that hides the progress indicator and
			// shows the submitted dialog.
			ConciergeUpdateRequestListener listener = new ConciergeUpdateRequestListener(
					getActivity(), null, Action.ACTION_AIR_CHANGE_BOOKING);
			Disposable disposable = Observable.just(true)
					.flatMap(boo -> ApiClient.getApiService().postConcierge(new ConciergeCardsReqObj()))
					.compose(ApiClient.mySchedulers())
					.subscribe(conciergeCardsResponse -> {
								CacheUtils.conciergeCardsResponse = conciergeCardsResponse;
								listener.onRequestSuccess(conciergeCardsResponse);
							},
							throwable -> listener.onRequestFailure(throwable));
			addDisposable(disposable);

			BookingItemRequestListener bookingItemRequestListener = new BookingItemRequestListener();
			Disposable disposable2 = Observable.just(true)
					.flatMap(boo -> ApiClient.getApiService().getBooking(bookingId))
					.compose(ApiClient.mySchedulers())
					.subscribe(
							booking ->
									bookingItemRequestListener.onRequestSuccess(booking),
							throwable -> bookingItemRequestListener.onRequestFailure(throwable));
			addDisposable(disposable2);

			UtilsApp.trackGAEvent("User_Action", "Seat_Update", "");
		}
	}

	/**
	 * Receives the reloaded booking after a successful seat change.
	 */
	public class BookingItemRequestListener {

		public void onRequestFailure(Throwable throwable) {
			UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
		}

		public void onRequestSuccess(Booking booking) {
			// Hides the progress indicator that showAlertRequest turned on.
			showProgress(false);

			// Replaces the entry with the same id in the bookings list. A negative position means
			// no match, and then the list is left unchanged while the dialog still appears.
			int itemPos = AppApplication.getBookings(false).getArrayPosById(booking.id);
			if (itemPos >= 0)
				AppApplication.getBookings(false).bookings.set(itemPos, booking);
			showAlertSubmit();
		}
	}

	/**
	 * Receives the seat map fetched in onCreate.
	 */
	private class SeatMapRequestListener {

		public void onRequestFailure(Throwable throwable) {
			UtilsApp.processErrorResponse(getActivity(), throwable, true,
					new ErrorHandler() {
						@Override
						public boolean onError(String requestName,
											   ErrorResponse errorResponse) {
							// On a load error, the spinner is hidden and this screen is popped off
							// the back stack.
							rootView.findViewById(R.id.progress).setVisibility(View.GONE);
							popBackStack();
							return false;
						}
					});
			Log.e(getClass().getName(), " onRequestFailure");
		}

		/**
		 * A map with zero rows leaves the panel disabled, sets the title to the unavailable text
		 * and shows the unavailable alert.
		 */
		public void onRequestSuccess(SeatMap seatMap) {
			rootView.findViewById(R.id.progress).setVisibility(View.GONE);
			((View) rootView.findViewById(R.id.seatMapBottomTitle)).setVisibility(View.VISIBLE);
			if (seatMap.rows.size() == 0) {
				((TextView) rootView.findViewById(R.id.seatMapBottomTitle)).setText(getString(R.string.seat_data_unavailable));
				showAlertUnavailable();
				return;
			}
			mLayout.setSlidingEnabled(true);
			((TextView) rootView.findViewById(R.id.seatMapBottomTitle)).setText(getString(R.string.seat_pull_up_seatings));
			// Each table click is cast to SeatMapSeat, so the adapter has to pass seat objects to
			// this callback.
			MapAdapter mapAdapter = new MapAdapter(getActivity(), new MapAdapter.OnTableItemClicked() {
				@Override
				public void onItemClicked(Object obj) {
					checkEmptySeat((SeatMapSeat) obj);
				}
			});
			mapAdapter.setData(seatMap);
			tableFixHeaders.setAdapter(mapAdapter);

			// Posting the expansion defers it to a later pass of the main looper, after the
			// adapter has been set in this call.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					mLayout.expandPane();
				}
			});
		}

	}

}
