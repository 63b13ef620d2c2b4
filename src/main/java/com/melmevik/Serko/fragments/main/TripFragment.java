/*
 * Home screen listing the user's bookings, with a timed greeting line, a banner ad and call or
 * book-a-trip buttons. onCreateView inflates the layout once and starts a CheckCache request whose
 * results arrive in BookingsRequestListener; pull-to-refresh sends the same kind of listener
 * through the activity's contentRequest. The listener stores bookings in AppApplication and calls
 * updateView, which picks populateContentView or populateNoContentView depending on whether any
 * bookings exist; both rebuild the ad via initiateAd. While the fragment is resumed,
 * homeTextRunnable rewrites the greeting each second, and onScroll fades the info layout as the
 * list moves. AppApplication.forceTripUpdate defers a refresh to the next onResume or
 * onCreateView.
 */
package com.melmevik.Serko.fragments.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.DetailsActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.adapters.TripAdapter;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Bookings;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.CheckCache;
import com.melmevik.Serko.core.CustomAd;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsNetwork;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.widget.DialView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class TripFragment extends BaseFragment implements AbsListView.OnScrollListener {
	/**
	 * Backing list handed to TripAdapter. It is cleared and refilled in place, so the adapter
	 * keeps seeing the same list object.
	 */
	private List<Booking> mBookings = new ArrayList<Booking>();
	/**
	 * Activity captured in onCreate; the listeners, runnable and helpers below use it instead of
	 * calling getActivity each time.
	 */
	private Activity that;

	private ViewGroup rootView;
	private RelativeLayout layoutBookings, layoutInfo;
	private View headerView;
	private View spacerView;
	private ListView listTrips;
	protected Button btnCallAgent;
	protected Button btnBookTripContent;
	protected Button btnBookTripNoContent;
	private FrameLayout layoutBookTripContent;

	private TripAdapter tripAdapter;
	private Animation fadein, fadeout, slideup;
	/**
	 * updatedTimestamp of the last non-null response; onRequestSuccess compares against it to skip
	 * redrawing unchanged data.
	 */
	private String oldUpdatedTimestamp;
	/**
	 * Visible-row count seen on the previous onScroll callback.
	 */
	private int oldVisibleItemCount;
	/**
	 * Baseline visible-row count recorded on the first onScroll callback.
	 */
	private int initVisibleItemCount;
	private PublisherAdView mAdView;

	/**
	 * True when the activity holds notification extras, except with a paywall and a non-premium
	 * user.
	 */
	private boolean startedByNotification;

	// Dynamic refresh of home text
	private TextView txtHomeText;
	private Handler handler = new Handler();
	/**
	 * Reposts itself every second; onResume starts it and onPause removes it, so it runs only
	 * while the fragment is resumed.
	 */
	private Runnable homeTextRunnable = new Runnable() {
		@Override
		public void run() {
			// refresh only when a profile is loaded
			if ((AppApplication.getProfile() != null)) {
				DateTimeZone currentTimezone = null;

				if (AppApplication.getProfile().defaultDepartureAirport != null) {
					// The clock follows the default departure airport's zone; with no airport the
					// zone stays null, which Joda's withZone treats as the default zone.
					currentTimezone = DateTimeZone
							.forID(AppApplication.getProfile().defaultDepartureAirport.timezone);
				}

				DateTime currentDateTime = new DateTime().withZone(currentTimezone);

				if (AppApplication.getBookings(false).bookings != null) {
					String homeText = "";
					if (AppApplication.getBookings(false).bookings.size() > 0) {
						// Fills the placeholders in the bookings message; the printed time is
						// lowercased, so an AM/PM marker shows in lower case.
						homeText = that
								.getString(R.string.trip_home_message)
								.replace(
										"{first_name}",
										AppApplication.getProfile().firstname)
								.replace("{local_time}",
										""
												+ UtilsApp.dtfTimeAmPm.print(
														currentDateTime)
														.toLowerCase())
								.replace("{local_date}",
										"" + UtilsApp.dtfDateHome.print(currentDateTime));
					} else {
						// The empty message puts a space before the first name, or nothing if
						// there is no profile.
						homeText = that
								.getString(R.string.trip_home_empty_message)
								.replace(
										"{first_name}",
										AppApplication.getProfile() != null ? ( " " + AppApplication.getProfile().firstname): "");
					}
					// Parsed as HTML so the message templates can carry markup.
					txtHomeText.setText(Html.fromHtml(homeText));
				}
			}

			// repeat every second
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		that = getActivity();

		// Check if started by notification
		startedByNotification = ((BaseActivity) that).notificationExtras != null;
		if (AppApplication.features.global.hasPaywall) {
			if (!AppApplication.isPremiumSubscriber) {
				startedByNotification = false;
			}
		}

		// Screen tracking is skipped when the screen opens from a notification.
		if (!startedByNotification) {
			setCurrentScreen("Home_Screen", null);
		}
		fadein = AnimationUtils.loadAnimation(that, R.anim.fade_in);
		fadeout = AnimationUtils.loadAnimation(that, R.anim.fade_out);
		slideup = AnimationUtils.loadAnimation(that, R.anim.slide_up);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Update fragment view
		if (AppApplication.forceTripUpdate) {
			AppApplication.forceTripUpdate = false;
			updateView();
		} else {
			if ((tripAdapter != null) && (tripAdapter.postAdView != null)) {
				tripAdapter.onClick(tripAdapter.postAdView);
			}
		}

		// First greeting refresh comes one second after resuming.
		handler.postDelayed(homeTextRunnable, 1000);
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		handler.removeCallbacks(homeTextRunnable);
		if (mAdView != null) {
			mAdView.pause();
		}
	}

	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitleText(that.getString(R.string.trip_title));
		// The root view survives back-stack reuse, so inflation and the initial bookings request
		// happen only on the first call.
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_trip, container, false);
			headerView = inflater.inflate(R.layout.fragment_trip_header, null);
			spacerView = inflater.inflate(R.layout.fragment_spacer, null);
			layoutBookings = (RelativeLayout) rootView.findViewById(R.id.layoutBookings);
			layoutInfo = (RelativeLayout) rootView.findViewById(R.id.layoutInfo);
			listTrips = (ListView) rootView.findViewById(R.id.listTrips);
			txtHomeText = (TextView) rootView.findViewById(R.id.txt_home_text);
			btnCallAgent = (Button) rootView.findViewById(R.id.btn_call_agent);
			btnBookTripContent = (Button) rootView.findViewById(R.id.btn_book_trip_content);
			btnBookTripNoContent = (Button) rootView.findViewById(R.id.btn_book_a_trip_no_content);
			layoutBookTripContent = (FrameLayout) rootView.findViewById(R.id.layout_book_a_trip_content);

			if (startedByNotification) {
				layoutInfo.setVisibility(View.INVISIBLE);
			} else {
				layoutInfo.startAnimation(fadein);
			}

			Action action = startedByNotification ? Action.ACTION_PUSH_TRIGGERED : Action.ACTION_TRIPS_OPEN;
			// startedByNotification becomes preventUIRefresh, so a notification launch stores the
			// data but defers the redraw through forceTripUpdate.
			new CheckCache(that, new BookingsRequestListener(startedByNotification), action).execute();
		}

		// The forced update and pull-to-refresh apply only when the myTrips feature is actionable.
		if (UtilsApp.featureActionable(null, AppApplication.features.myTrips)) {

			if (AppApplication.forceTripUpdate) {
				AppApplication.forceTripUpdate = false;
				updateView();
			}

			// Now find the PullToRefreshLayout and set it up
			AppApplication.mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
			ActionBarPullToRefresh.from(that).allChildrenArePullable().listener(new OnRefreshListener() {
				@Override
				public void onRefreshStarted(View view) {
					Log.v("ActionBarPullToRefresh", "onRefreshStarted");

					Log.v("TripFragment", "Token should be all good, using spiceManagerDual");

					((BaseActivity) that).contentRequest(new BookingsRequestListener(false), Action.ACTION_TRIPS_OPEN);
					UtilsApp.trackGAEvent("User_Action", "Pull_To_Refresh_Trips", "");
				}
			}).setup(AppApplication.mPullToRefreshLayout);
		}

		return rootView;
	}

	public class BookingsRequestListener {

		/**
		 * When true, a successful response is stored but the redraw is deferred by setting
		 * forceTripUpdate.
		 */
		private boolean preventUIRefresh;

		public BookingsRequestListener(boolean preventUIRefresh) {
			this.preventUIRefresh = preventUIRefresh;
		}

		/**
		 * Falls back to the cached bookings. The content view shows only if the cache has at least
		 * one booking; a null cache or an empty list gives the no-content view.
		 */
		public void onRequestFailure(Throwable e) {
			Log.e("BookingsRequestListener", "onRequestFailure");

			showProgress(false);

			((BaseActivity) that).tripDataQueue(that, -1, "TripFragment RequestFailure");

			UtilsApp.processErrorResponse(that, e);

			Bookings cBookings = CacheUtils.bookings;
			if ((cBookings != null) && (cBookings.bookings != null)) {
				Log.e("BookingsRequestListener", that.getString(R.string.trip_offline_content_displayed));
				AppApplication.setBookingsResponse(cBookings);

				if ((AppApplication.getBookings(false).bookings != null)
						&& (AppApplication.getBookings(false).bookings.size() > 0)) {
					populateContentView(true);
				} else {
					populateNoContentView(true);
				}
			} else {
				populateNoContentView(true);
			}
		}

		public void onRequestSuccess(Bookings bookingsResponse) {
			Log.e("BookingsRequestListener", "onRequestSuccess");
			// Updates only when the response is non-null and there is no adapter yet, no earlier
			// timestamp, or a new timestamp. Example: with the adapter built, stored timestamp "A"
			// and response "A", the update is skipped.
			boolean updateBookings = bookingsResponse != null;

			if (updateBookings &&
							((tripAdapter == null) ||
									(oldUpdatedTimestamp == null) ||
									((oldUpdatedTimestamp != null) && (!oldUpdatedTimestamp.equals(bookingsResponse.updatedTimestamp))))) {
				updateBookings = true;
			} else {
				updateBookings = false;
			}

			// override update if user is in the middle of booking a trip
			if (AppApplication.userIsBookingTrip) {
				updateBookings = false;
				preventUIRefresh = true;
			}

			if (updateBookings) {
				AppApplication.setBookingsResponse(bookingsResponse);
				// Refreshes the profile and passes this listener along with the request.
				UtilsApp.updateProfile(that, false, Action.ACTION_PROFILE_REFRESH, "", LoginType.Online, null, this);
				if (!preventUIRefresh) {
					// See if TripFragment is visible inside TravelActivity and force refresh
					if ((getActivity() != null) && (((BaseActivity) getActivity()).isVisible())) {
						if ((getFragmentManager() != null) && (getFragmentManager().getBackStackEntryCount() > 0)) {
							// run on UI thread
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									try {
										Intent intent = new Intent(getActivity(), TravelActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										getActivity().startActivity(intent);

										// Inform user that trip has been updated
										UtilsApp.notificationDialog(that, that.getString(R.string.trip_title),
												that.getString(R.string.trips_updated), "").show();
									} catch (IllegalStateException e){
										Log.e("BookingsRequestListener", "IllegalStateException on exit");
									}
								}
							});

							showProgress(false);
						}
					}

					// Runs whether or not the relaunch branch was taken.
					updateView();

				}
			}

			// Set even when the update was skipped, so the next onResume or onCreateView redraws.
			if (preventUIRefresh) {
				AppApplication.forceTripUpdate = true;
			}

			((BaseActivity) that).tripDataQueue(that, -1, "TripFragment RequestSuccess");

			// Stored even when the update was skipped, so a later response with the same timestamp
			// is also skipped.
			if (bookingsResponse != null) {
				oldUpdatedTimestamp = bookingsResponse.updatedTimestamp;
			}
		}

		public void updateFragmentView() {
			updateView();
		}

	}

	public void updateView() {
		// Forces the info layout visible again, undoing any fade-out from onScroll.
		layoutInfo.setVisibility(View.VISIBLE);
		if ((AppApplication.getBookings(false).bookings != null) && (AppApplication.getBookings(false).bookings.size() > 0)) {
			populateContentView(true);
		} else {
			populateNoContentView(true);
		}
	}

	private void populateNoContentView(boolean isAnimated) {
		// Returns early only when the activity is finishing and the fragment is also no longer
		// added.
		if (that.isFinishing() && (!isAdded())) {
			return;
		}

		layoutInfo.setVisibility(View.VISIBLE);

		populateBookTripButton(btnBookTripNoContent, false);

		btnCallAgent.setVisibility(View.VISIBLE);

		// Remove any bookings
		if (tripAdapter != null) {
			// Only cleared when an adapter exists, since the list is shown on screen only after
			// populateContentView has built one.
			mBookings.clear();
			tripAdapter.notifyDataSetChanged();
		}

		if (isAnimated) {
			btnCallAgent.startAnimation(slideup);
		}

		// Each call replaces the ad view with a new one, added to bannerAdView only after its ad loads.
		initiateAd();

		btnCallAgent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (((BaseActivity) that).tripDataQueue(that, 9999, "TripFragment Call button")) {
					return;
				}

				UtilsApp.makePhoneCall(that,
						((AppApplication.getProfile() != null) && (AppApplication.getProfile().travelManager != null)) ? AppApplication
								.getProfile().travelManager.phone : "");
			}
		});
	}

	private void populateContentView(boolean isAnimated) {
		// Get the trips
		mBookings.clear();
		// Copies the current bookings; callers reach this only after checking that the list is
		// non-null and not empty.
		mBookings.addAll(AppApplication.getBookings(false).bookings);

		if (tripAdapter != null) {
			tripAdapter.notifyDataSetChanged();
		} else {
			tripAdapter = new TripAdapter(that, mBookings);

			// The header, adapter, scroll listener and footer are attached only when the adapter
			// is first created, so repeated calls never add more headers or footers. The header
			// and footer are not selectable.
			listTrips.addHeaderView(headerView, null, false);
			listTrips.setAdapter(tripAdapter);
			listTrips.setOnScrollListener(this);
			listTrips.addFooterView(spacerView, null, false);
		}

		btnCallAgent.setVisibility(View.GONE);

		populateBookTripButton(btnBookTripContent, true);

		tripAdapter.notifyDataSetChanged();

		if (isAnimated) {
			layoutBookings.startAnimation(slideup);
		}
		initiateAd();
	}

	/**
	 * Each call removes the previous ad view from bannerAdView and destroys it, then requests a
	 * new ad targeted from mBookings. The new view joins the layout only after its ad loads, and
	 * only if it has no parent yet.
	 */
	private void initiateAd() {
		CustomAd ca = new CustomAd(mBookings);
		if (mAdView != null) {
			((RelativeLayout) rootView.findViewById(R.id.bannerAdView)).removeView(mAdView);
			mAdView.destroy();
		}
		// Setup the banner ad
		final PublisherAdView adView = new PublisherAdView(that);
		mAdView = adView;
		adView.setAdSizes(AdSize.SMART_BANNER);
		adView.setAdUnitId(that.getString(R.string.ad_banner_unit_id));
		adView.loadAd(ca.getAdRequest());
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (adView.getParent() == null) {
					((RelativeLayout) rootView.findViewById(R.id.bannerAdView)).addView(adView);
				}
			}
		});
	}

	private void populateBookTripButton(Button button, boolean isOnTripContentPage) {
		// With the quick-booking feature off, the buttons and layout are left untouched.
		if (!AppApplication.features.quickBooking.isFeature) {
			return;
		}
		Profile profile = CacheUtils.travelProfile;
		// The cached travel profile also replaces the application's current profile.
		AppApplication.setProfile(profile);

		if ((UtilsApp.featureActionable(null, AppApplication.features.quickBooking)) && (profile != null)) {
			boolean canBook = profile.canBook;

			// If the user can book, the content-page or no-content button is shown depending on
			// the page, and the other is hidden. Otherwise the layout and the given button are
			// hidden and no click listener is set.
			if (canBook) {
				if (isOnTripContentPage) {
					layoutBookTripContent.setVisibility(View.VISIBLE);
					btnBookTripContent.setVisibility(View.VISIBLE);
					btnBookTripNoContent.setVisibility(View.GONE);
				} else {
					layoutBookTripContent.setVisibility(View.GONE);
					btnBookTripContent.setVisibility(View.GONE);
					btnBookTripNoContent.setVisibility(View.VISIBLE);
				}
			} else {
				layoutBookTripContent.setVisibility(View.GONE);
				button.setVisibility(View.GONE);

				return;
			}
		} else {
			layoutBookTripContent.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			return;
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Check if network is available
				if (!UtilsNetwork.isNetworkAvailable(that)) {
					UtilsApp.notificationDialog(that, getString(R.string.book_trip_offline_title),
							getString(R.string.book_trip_offline), "").show();
					return;
				}

				Intent i = new Intent(getActivity(), DetailsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("extra_view_id", "view_quick_booking");
				getActivity().startActivityForResult(i, 0x147);

				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
	}

	/**
	 * Hides the info layout when the list is scrolled down by one item and shows it again
	 * once the list is back at the top.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Set on every scroll callback; rows moved to the scrap heap stop their DialView
		// animations.
		view.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				DialView dialView = (DialView) view.findViewById(R.id.trip_city_safe_rating);
				if (dialView != null) {
					dialView.cancelAnimations();
				}
			}
		});

		// The first callback records the baseline. Changes apply only when the count matches the
		// previous callback. Example: with a baseline of 4, two callbacks in a row showing 5 rows
		// hide the info layout, and returning to 4 rows with the first item at the top shows it
		// again.
		if (initVisibleItemCount == 0) {
			initVisibleItemCount = visibleItemCount;
		} else if (oldVisibleItemCount == visibleItemCount) {
			if ((visibleItemCount == initVisibleItemCount + 1) && (layoutInfo.getVisibility() == View.VISIBLE)) {

				layoutInfo.setVisibility(View.INVISIBLE);
				layoutInfo.startAnimation(fadeout);
			} else if ((firstVisibleItem == 0) && (visibleItemCount == initVisibleItemCount)
					&& (layoutInfo.getVisibility() == View.INVISIBLE)) {
				layoutInfo.setVisibility(View.VISIBLE);
				layoutInfo.startAnimation(fadein);
			}
		}

		oldVisibleItemCount = visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

}
