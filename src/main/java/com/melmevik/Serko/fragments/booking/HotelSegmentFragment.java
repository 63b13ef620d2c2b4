/*
 * Shows one hotel segment of a booking: check-in and check-out times, nights, status,
 * confirmation, address, a map pin and loyalty numbers. The user can also call, cancel the segment
 * or request new dates from here. onCreate reads the booking and ids from the fragment arguments.
 * onCreateView finds the segment and fills the views, reusing the built view unless a booking
 * update is forced. Cancel and change both check segment flags first; when
 * mustShowCancellationPolicy is set, they fetch the policy and let
 * GetHotelCancelPolicyRequestListener resume the chosen action after the user accepts. Network
 * calls run as Observable chains registered with addDisposable, and the MapView gets the
 * fragment's lifecycle events passed on.
 */
package com.melmevik.Serko.fragments.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.adapters.ProfileOptionsAdapter;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.CancellationPolicy;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.requests.HotelChangeDatesReqObj;
import com.melmevik.Serko.api.responses.CancellationPolicyResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.clicklisteners.MembershipChangeClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.dialogs.CancellationPolicyDialog;
import com.melmevik.Serko.dialogs.DateTimeDialogFragment;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PostListener;
import com.melmevik.Serko.network.PutListener;
import com.melmevik.Serko.widget.SegmentScrollView;
import com.melmevik.Serko.widget.SerkoAlertBuilder;

import io.reactivex.Observable;

import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Implements View.OnClickListener so that one onClick switch, keyed by view id, handles every
 * clickable view wired up in uiSetup and onCreateView.
 */
public class HotelSegmentFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Static, so it holds the activity of whichever instance ran onCreate last; it serves as the
	 * Context for strings, dialogs and calls throughout, including inside dialog callbacks.
	 */
	public static Activity that;
	protected Booking booking;
	protected LinearLayout btnCall, btnCancel, contentView, btnChange;
	protected Bundle mBundleData;
	private SegmentHotel segment;
	/**
	 * segmentCount is the booking's segment count taken when the view is built; cancelBooking
	 * checks it against 1 to pick the last-segment cancel action.
	 */
	private int bookingId, segmentId, segmentCount;
	private ViewGroup rootView;
	private Animation slideup;
	private ImageView btnChangeIcon;
	private TextView mainTitle, topTitle, topDetails, bottomTitle, detailTitle, topText, topTime, topTimeAmPm, bottomText, bottomTime, bottomTimeAmPm, summary, noNights, inclusions, status, loyaltyNo,
			btnChangeText, btnCancelText;

	private MapView mapViewTop;
	private Button topPhoneNo;
	/**
	 * Numbers copied from the booking's hotel loyalty memberships, in list order; stays null when
	 * the booking has none and is passed to ProfileOptionsAdapter as is.
	 */
	private String[] membershipNo;
	private CancellationPolicyDialog cancelPolicyDialog;
	/**
	 * Check-in and check-out as DateTime, set in onCreateView; changeHotel seeds its pickers and
	 * return calendars from them.
	 */
	private DateTime dt, dt2;

    private SegmentScrollView mSegmentScrollView;
    private LinearLayout mStickyTop;
    private View mPlaceholder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCurrentScreen("Hotel_Detail", null);

		mBundleData = getArguments();
		// Without arguments, booking, that and the animation stay unset, so segment stays null and
		// onCreateView returns no view.
		if(mBundleData == null) return;
		this.booking = (Booking) mBundleData.getSerializable("booking");
		this.bookingId = mBundleData.getInt("booking_id");
		this.segmentId = mBundleData.getInt("segment_id");
		// Must be assigned before loadAnimation, which uses it as the Context.
		that = getActivity();
		slideup = AnimationUtils.loadAnimation(that, R.anim.slide_up);
		cancelPolicyDialog = new CancellationPolicyDialog(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitleText(R.string.hotel_title);

		// When onCreateView runs again on a fragment that kept its rootView, the old view is
		// returned unchanged and no animation plays, unless AppApplication.forceBookingUpdate asks
		// for a rebuild.
		if (AppApplication.forceBookingUpdate || rootView == null) {

			if (booking != null) {
				segment = (SegmentHotel) booking.getSegmentById(true, this.segmentId, null);
			}
			// Segment not found in the booking: the fragment shows no view.
			if (segment == null) {
				return null;
			}

			this.segmentCount = this.booking.segments.size();

			// Must run before the setText calls below, because it inflates a new rootView and
			// assigns every view field they use.
			uiSetup(inflater, container);

			dt = new DateTime(segment.checkIn.getLocal());
			dt2 = new DateTime(segment.checkOut.getLocal());

			summary.setText(UtilsText.chkNull(segment.rateDescription));
			// Concatenating with an empty string turns the numeric duration into text, e.g. 3
			// becomes "3".
			noNights.setText("" + segment.duration);
			inclusions.setText(that.getString(R.string.not_applicable));
			status.setText(UtilsText.chkNull(segment.status));
			// The text colour resource comes from UtilsApp.getStatusColor for this status string.
			status.setTextColor(that.getResources().getColor(UtilsApp.getStatusColor(segment.status)));

			mainTitle.setText(UtilsText.chkNull(segment.hotel.name).toUpperCase());

			btnCancelText.setText(that.getString(R.string.btn_cancel_hotel_booking));
			btnChangeIcon.setImageResource(R.drawable.ic_clock);
			btnChangeText.setText(that.getString(R.string.btn_change_hotel));

			topTitle.setText(that.getString(R.string.hotel_check_in));
			topTime.setText(UtilsApp.dtfTime.print(dt));
			topTimeAmPm.setText(UtilsApp.dtfAmPm.print(dt).toUpperCase());
			topText.setText(UtilsApp.dtfDateShorter.print(dt));
			// An empty phone number hides the button, so its click listener can never fire with
			// nothing to dial.
			if (!UtilsText.chkNull(segment.phoneNumber).equals("")) {
				topPhoneNo.setText(UtilsText.chkNull(segment.phoneNumber));
			} else {
				topPhoneNo.setVisibility(View.GONE);
			}

			bottomTitle.setText(that.getString(R.string.hotel_check_out));
			bottomTime.setText(UtilsApp.dtfTime.print(dt2));
			bottomTimeAmPm.setText(UtilsApp.dtfAmPm.print(dt2).toUpperCase());
			bottomText.setText(UtilsApp.dtfDateShorter.print(dt2));

			detailTitle.setText(UtilsText.chkNull(segment.confirmation).toUpperCase());

			if (segment.address != null) {
				// Street lines are joined with newlines, e.g. ["1 Main St", "Suite 2"] gives two
				// lines; an empty list gives empty text, and a null address leaves the layout's
				// text as it is.
				topDetails.setText(segment.address.streetAddress.size() > 0 ? UtilsApp.joinString(segment.address.streetAddress, "\n") : "");
			}

			// Any MapView from an earlier build is destroyed before the field points at the one in
			// the new rootView, so the old map does not keep running.
			MapsInitializer.initialize(getActivity());
			if (mapViewTop != null) mapViewTop.onDestroy();
			mapViewTop = (MapView) rootView.findViewById(R.id.mapViewTop);
			// The MapView needs onCreate with the saved state before it can draw; onResume,
			// onPause, onSaveInstanceState and onDestroy below pass on the rest of its lifecycle.
			mapViewTop.onCreate(savedInstanceState);
			// The map button gets its listener only when Play Services is available and the hotel
			// has a location; otherwise the map is hidden and the button stays inert.
			if (UtilsApp.checkPlayServices(that) && segment.hotelLocation != null) {
				rootView.findViewById(R.id.mapBtnTop).setOnClickListener(this);

				// Once the map is ready, it is centred on the hotel at zoom 14 with zoom controls
				// off and one marker placed.
				mapViewTop.getMapAsync(map -> {
					LatLng marker = new LatLng(segment.hotelLocation.latitude, segment.hotelLocation.longitude);
					map.getUiSettings().setZoomControlsEnabled(false);
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker, 14.0f));
					map.addMarker(new MarkerOptions().position(marker));
				});
			} else {
				mapViewTop.setVisibility(View.GONE);
			}

			if (booking.hotelLoyaltyMemberships != null && booking.hotelLoyaltyMemberships.size() > 0) {
				this.membershipNo = new String[booking.hotelLoyaltyMemberships.size()];
				for (int i = 0; i < booking.hotelLoyaltyMemberships.size(); i++) {
					this.membershipNo[i] = booking.hotelLoyaltyMemberships.get(i).number;
				}
				// With one membership its number is shown; with two or more the generic
				// loyalty_multiple string is shown instead of any single number.
				loyaltyNo.setText(this.membershipNo.length > 1 ? that.getString(R.string.loyalty_multiple) : this.membershipNo[0]);
			}

			// Plays only on a fresh build; a reused view comes back without animating.
			contentView.startAnimation(slideup);
		}

		// On reuse, this is the view built earlier, still holding the data from the last full
		// build.
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The null checks cover lifecycle calls that come before onCreateView has assigned a map,
		// or when it returned early.
		if (mapViewTop != null) mapViewTop.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapViewTop != null) mapViewTop.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapViewTop != null) mapViewTop.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// The map is destroyed before super.onDestroy so it is released while the fragment is
		// still intact.
		if (mapViewTop != null) mapViewTop.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// If the activity's tripDataQueue check returns true, the click is dropped and none of the
		// cases below run.
		if(((BaseActivity)that).tripDataQueue(that, 9999, "HotelSegmentFragment OnClick")) return;

		switch (v.getId()) {
			case R.id.mapBtnTop:
				// Opens a map screen for the hotel location with the hotel name, replacing this
				// fragment.
				replaceFragment(MapFragment.newInstance(segment.hotelLocation, "Hotel_Map", UtilsText.chkNull(segment.hotel.name), false), null, true, true);
				break;
			case R.id.btnChange:
				preChangeHotel();
				break;
			case R.id.btnCancel:
				cancel();
				break;
			case R.id.btnCall:
				// This listener is attached only when the agency phone is non-empty; otherwise the
				// button is disabled in uiSetup.
				UtilsApp.makePhoneCall(that, booking.agency.phone);
				break;
			case R.id.topPhoneNo:
				UtilsApp.makePhoneCall(that, segment.phoneNumber);
				break;
			case R.id.btnLoyaltyNumber:
				List<Membership> membershipList = null;
				// The choices come from the user's profile memberships, not the booking's; with no
				// profile or no list, nothing opens.
				if (AppApplication.getProfile() != null) membershipList = AppApplication.getProfile().hotelLoyaltyMemberships;
				if (membershipList == null) {
					break;
				}

				ProfileOptionsAdapter mDataAdapter = new ProfileOptionsAdapter(that, membershipList, Action.ACTION_PROFILE_MEMBERSHIP_SELECT, membershipNo);
				AlertDialog.Builder adb = new AlertDialog.Builder(that);
				// Checked item -1 means no row starts selected; the membership listener gets the
				// adapter, the booking id and the path string it works with.
				adb.setTitle(that.getString(R.string.loyalty_select)).setSingleChoiceItems(mDataAdapter, -1,
						new MembershipChangeClickListener(that, mDataAdapter, bookingId, "travel/loyalty/hotel/booking")).setNegativeButton(that.getString(R.string.alert_cancel),
						new CancelDialogClickListener());
				AlertDialog ad = adb.create();
				ad.show();
				break;
		}
	}

	private void uiSetup(LayoutInflater inflater, ViewGroup container) {
		// Inflated with attachToRoot false because the fragment returns the view itself.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_segment_item_hotel, container, false);

        mStickyTop = (LinearLayout) rootView.findViewById(R.id.stickyTop);
		mPlaceholder = rootView.findViewById(R.id.stickyPlaceholder);
		mSegmentScrollView = (SegmentScrollView) rootView.findViewById(R.id.segmentScrollView);
		// The header's translation is the larger of the placeholder's top and the scroll offset.
		// With a placeholder top of 300, a scroll of 100 keeps it at 300; a scroll of 500 moves it
		// to 500, which pins it to the top of the visible area.
		mSegmentScrollView.setCallbacks(new SegmentScrollView.Callbacks() {
			@Override
			public void onScrollChanged(int scrollPosition) {
				// scroll our tab view up as the user scrolls to a max where the placeholder is
				mStickyTop.setTranslationY(Math.max(mPlaceholder.getTop(), scrollPosition));
			}
		});
        // Applies the same formula after each layout pass, so the header sits on its placeholder
        // before any scroll, once getTop is known; the listener is never removed.
        final ViewTreeObserver vto = mSegmentScrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                mStickyTop.setTranslationY(Math.max(mPlaceholder.getTop(), mSegmentScrollView.getScrollY()));
            }
        });

		/****************   Find Views */
		contentView = (LinearLayout) rootView.findViewById(R.id.contentView);
        btnCall = (LinearLayout) rootView.findViewById(R.id.btnCall);
        btnCancel = (LinearLayout) rootView.findViewById(R.id.btnCancel);
        btnChange = (LinearLayout) rootView.findViewById(R.id.btnChange);
        btnChangeText = (TextView) rootView.findViewById(R.id.btnChangeText);
		btnCancelText = (TextView) rootView.findViewById(R.id.btnCancelText);
		btnChangeIcon = (ImageView) rootView.findViewById(R.id.btnChangeIcon);
        mainTitle = (TextView) rootView.findViewById(R.id.mainTitle);
        topTitle = (TextView) rootView.findViewById(R.id.topTitle);
        topDetails = (TextView) rootView.findViewById(R.id.topDetails);
        bottomTitle = (TextView) rootView.findViewById(R.id.bottomTitle);
        detailTitle = (TextView) rootView.findViewById(R.id.detailTitle);
        topText = (TextView) rootView.findViewById(R.id.topText);
        topTime = (TextView) rootView.findViewById(R.id.topTime);
        topTimeAmPm = (TextView) rootView.findViewById(R.id.topTimeAmPm);
        bottomText = (TextView) rootView.findViewById(R.id.bottomText);
        bottomTime = (TextView) rootView.findViewById(R.id.bottomTime);
        bottomTimeAmPm = (TextView) rootView.findViewById(R.id.bottomTimeAmPm);
        summary = (TextView) rootView.findViewById(R.id.summary);
        noNights = (TextView) rootView.findViewById(R.id.noNights);
        inclusions = (TextView) rootView.findViewById(R.id.inclusions);
        loyaltyNo = (TextView) rootView.findViewById(R.id.loyaltyNo);
        status = (TextView) rootView.findViewById(R.id.status);
        topPhoneNo = (Button) rootView.findViewById(R.id.topPhoneNo);

		LinearLayout loyaltyEdit = (LinearLayout) rootView.findViewById(R.id.btnLoyaltyNumber);
		loyaltyEdit.setOnClickListener(this);

		/****************   Listeners */
		if (!UtilsText.isEmpty(booking.agency.phone)) {
			btnCall.setOnClickListener(this);
		} else {
			btnCall.setEnabled(false);
		}

		// Set even when the button was hidden in onCreateView, where a GONE view gets no clicks.
		topPhoneNo.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnChange.setOnClickListener(this);
	}

	private void preChangeHotel() {
		// Both the segment's change flag and the changeHotel feature setting must allow it;
		// otherwise an alert offers to call the agency.
		if (segment.change && UtilsApp.featureActionable(that, AppApplication.features.myTrips.hotelDetails.changeHotel)) {
			if (segment.mustShowCancellationPolicy) {
				// The policy is fetched first, and the date dialog opens only after the user
				// accepts it.
				getHotelCancelPolicy(CancelHotelPolicyAction.CHANGE_HOTEL);
			} else {
				changeHotel();
			}
		} else {
			UtilsApp.buildAlertDialog(getActivity(), getString(R.string.transfer_change_booking), getString(R.string.alert_unable_change_message)).setNegativeButton(that.getString(R.string.alert_close),
					new CancelDialogClickListener()).setPositiveButton(that.getString(R.string.alert_call_travel_expert), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					UtilsApp.makePhoneCall(that, booking.agency.phone);
				}
			}).show();
		}
	}

	/**
	 * The builder carries two date text views and two return calendars; each
	 * DateTimeDialogFragment gets one text view and one calendar to update, and the final OK reads
	 * the calendars to build the request.
	 */
	private void changeHotel() {
		LayoutInflater lif = LayoutInflater.from(that);
		View view = lif.inflate(R.layout.dialog_change_dual_time, null, false);
		SerkoAlertBuilder changeHotelBuilder = new SerkoAlertBuilder(that);
		changeHotelBuilder.setView(view);
		changeHotelBuilder.textView1 = (TextView) view.findViewById(R.id.dialogTopDate);
		changeHotelBuilder.textView2 = (TextView) view.findViewById(R.id.dialogBottomDate);
		TextView account_desc1 = (TextView) view.findViewById(R.id.dialogTopText);
		TextView account_desc2 = (TextView) view.findViewById(R.id.dialogBottomText);
		account_desc1.setText(that.getString(R.string.hotel_checkin_change));
		account_desc2.setText(that.getString(R.string.hotel_checkout_change));
		changeHotelBuilder.textView1.setText(UtilsApp.dtfDateTime.print(new DateTime(segment.checkIn.getLocal())));
		changeHotelBuilder.textView2.setText(UtilsApp.dtfDateTime.print(new DateTime(segment.checkOut.getLocal())));
		// Seeded with the current dates, so pressing OK without picking anything submits the
		// original check-in and check-out.
		changeHotelBuilder.retCalendar1 = new GregorianCalendar();
		changeHotelBuilder.retCalendar2 = new GregorianCalendar();
		changeHotelBuilder.retCalendar1.setTimeInMillis(dt.getMillis());
		changeHotelBuilder.retCalendar2.setTimeInMillis(dt2.getMillis());
		changeHotelBuilder.textView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each picker opens at the original check-in date, not at a date picked earlier,
				// while the picked value lives in retCalendar1.
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dt.getMillis());
				DateTimeDialogFragment d = DateTimeDialogFragment.newInstance(changeHotelBuilder, that, cal, changeHotelBuilder.textView1, changeHotelBuilder.retCalendar1);
				d.show(getFragmentManager(), null);
			}
		});

		changeHotelBuilder.textView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dt2.getMillis());
				DateTimeDialogFragment d = DateTimeDialogFragment.newInstance(changeHotelBuilder, that, cal, changeHotelBuilder.textView2, changeHotelBuilder.retCalendar2);
				d.show(getFragmentManager(), null);
			}
		});
		// Two confirmations are needed: the first OK opens an alert warning about charges, and
		// only its OK sends the request.
		changeHotelBuilder.setTitle(that.getString(R.string.hotel_change_time))
				.setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
				.setPositiveButton(that.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AlertDialog.Builder adb = new AlertDialog.Builder(that);
						adb.setTitle(that.getString(R.string.alert_confirm_change)).setMessage(that.getString(R.string.hotel_change_incur_charge))
								.setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
								.setPositiveButton(that.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										HotelChangeDatesReqObj data = new HotelChangeDatesReqObj();
										data.bookingId = bookingId;
										data.hotelSegmentId = segmentId;
										// The same ISO strings go into the request and into the
										// bundle handed to PostListener with
										// ACTION_HOTEL_CHANGE_SEARCH.
										data.setCheckIn(UtilsApp.dtfISO.print(changeHotelBuilder.retCalendar1.getTimeInMillis()));
										data.setCheckOut(UtilsApp.dtfISO.print(changeHotelBuilder.retCalendar2.getTimeInMillis()));

										Bundle bundledData = new Bundle();
										bundledData.putInt("booking_id", bookingId);
										bundledData.putInt("segment_id", segmentId);
										bundledData.putString("new_checkin", UtilsApp.dtfISO.print(changeHotelBuilder.retCalendar1.getTimeInMillis()));
										bundledData.putString("new_checkout", UtilsApp.dtfISO.print(changeHotelBuilder.retCalendar2.getTimeInMillis()));

										showProgress(true);
										PostListener listener = new PostListener(that, Action.ACTION_HOTEL_CHANGE_SEARCH, bundledData);
										// just(true).flatMap makes the API call happen only on
										// subscribe; compose applies ApiClient's schedulers, and
										// the subscription is registered so the fragment can
										// dispose it.
										addDisposable(
												Observable.just(true)
														.flatMap(response -> ApiClient.getApiService().postHotelChangeDates(data))
														.compose(ApiClient.mySchedulers())
														.subscribe(response -> listener.onRequestSuccess(response), err -> listener.onRequestFailure(err))
										);
									}
								});
						AlertDialog transferChangeAlert = adb.create();
						transferChangeAlert.show();
					}
				});
		AlertDialog changeAlert = changeHotelBuilder.create();
		changeAlert.show();
	}

	private void cancel() {
		// Three paths: cancel not allowed offers a call to the agency, a required policy is
		// fetched first, and otherwise a yes/no alert leads to cancelBooking.
		if (!segment.cancel) {
			UtilsApp.buildAlertDialog(getActivity(), getString(R.string.trip_cancel_title), getString(R.string.alert_unable_cancel_message)).setNegativeButton(that.getString(R.string.alert_close),
					new CancelDialogClickListener()).setPositiveButton(that.getString(R.string.alert_call_travel_expert), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					UtilsApp.makePhoneCall(that, booking.agency.phone);
				}
			}).show();
		} else {
			if (segment.mustShowCancellationPolicy) {
				getHotelCancelPolicy(CancelHotelPolicyAction.CANCEL_HOTEL);
			} else {
				UtilsApp.buildAlertDialog(getActivity(), getString(R.string.trip_cancel_title), getString(R.string.trip_cancel_message)).setNegativeButton(that.getString(R.string.alert_no),
						new CancelDialogClickListener()).setPositiveButton(that.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						cancelBooking();
					}
				}).show();
			}
		}
	}

	/**
	 * Sends the segment delete and hands the ids and a cancelled message to PutListener.
	 */
	private void cancelBooking() {
		Bundle bundle = new Bundle();
		bundle.putInt("booking_id", bookingId);
		bundle.putInt("segment_id", segmentId);
		bundle.putString("message", that.getString(R.string.hotel_cancelled_message));

		showProgress(true);
		// A booking with one segment uses ACTION_CANCEL_LAST_SEGMENT; with, say, three segments it
		// uses ACTION_CANCEL_SEGMENT.
		PutListener listener = new PutListener(that,
				segmentCount == 1 ? Action.ACTION_CANCEL_LAST_SEGMENT : Action.ACTION_CANCEL_SEGMENT, false, bundle);
		addDisposable(
				Observable.just(true)
						.flatMap(response -> ApiClient.getApiService().deleteHotelBookingSegment(bookingId, segmentId))
						.compose(ApiClient.mySchedulers())
						.subscribe(response -> listener.onRequestSuccess(response), err -> listener.onRequestFailure(err))
		);
	}

	/**
	 * Tells the policy listener which flow to resume once the user accepts the cancellation
	 * policy.
	 */
	private enum CancelHotelPolicyAction {
		CANCEL_HOTEL,
		CHANGE_HOTEL
	}

	/**
	 * Fetches the policy for this booking and segment, with progress shown until the listener
	 * handles the result.
	 */
	private void getHotelCancelPolicy(CancelHotelPolicyAction action) {
		showProgress(true);
		GetHotelCancelPolicyRequestListener listener = new GetHotelCancelPolicyRequestListener(action);
		addDisposable(
				Observable.just(true)
						.flatMap(response -> ApiClient.getApiService().getHotelCancellationPolicy(bookingId, segmentId))
						.compose(ApiClient.mySchedulers())
						.subscribe(response -> listener.onRequestSuccess(response), err -> listener.onRequestFailure(err))
		);
	}

	/**
	 * Inner class, so it can reach the fragment's dialog, progress and cancel or change methods;
	 * it keeps the action chosen by the caller.
	 */
	final class GetHotelCancelPolicyRequestListener {

		CancelHotelPolicyAction action;

		public GetHotelCancelPolicyRequestListener(CancelHotelPolicyAction action) {
			this.action = action;
		}

		/**
		 * Failure hides the progress, logs and passes the error to UtilsApp.processErrorResponse;
		 * neither cancel nor change goes ahead.
		 */
		public void onRequestFailure(Throwable err) {
			showProgress(false);
			Log.e(getClass().getName(), " onRequestFailure");
			UtilsApp.processErrorResponse(getActivity(), err);
		}

		public void onRequestSuccess(CancellationPolicyResponse response) {
			// Each line of each policy ends with a newline and a blank line follows each policy,
			// e.g. policies ["A","B"] and ["C"] give "A\nB\n\nC\n\n".
			StringBuilder message = new StringBuilder();
			for (CancellationPolicy cp : response.cancellationPolicy) {
				for (String line : cp.lines) {
					message.append(line + "\n");
				}
				message.append("\n");
			}
			cancelPolicyDialog.setMessage(message.toString());
			// The shared dialog's listener is replaced on each fetch, so it resumes the latest
			// action; only the positive button continues, and any other button just closes it.
			cancelPolicyDialog.setOnClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (DialogInterface.BUTTON_POSITIVE == which) {
						if (action == CancelHotelPolicyAction.CANCEL_HOTEL) {
							cancelBooking();
						} else if (action == CancelHotelPolicyAction.CHANGE_HOTEL) {
							changeHotel();
						}
					}
				}
			});
			cancelPolicyDialog.show();
			// Progress is hidden only after the dialog has been shown.
			showProgress(false);
		}
	}
}
