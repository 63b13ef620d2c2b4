/*
 * Shows one car rental segment of a stored booking and lets the traveller act on it: call the
 * agency, pick loyalty memberships, open a full map, cancel, or request new pickup and drop-off
 * times. onCreate reads the booking and segment ids from the arguments and stores the host
 * activity in the static `that`. onCreateView looks the booking up through AppApplication, builds
 * the view tree in uiSetup and then fills it from the segment. The two embedded MapViews get their
 * lifecycle calls forwarded from this fragment. onClick sends each button to a dialog, a fragment
 * swap or an Rx API call whose result goes to a PutListener or PostListener.
 */
package com.melmevik.Serko.fragments.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.adapters.ProfileOptionsAdapter;
import com.melmevik.Serko.api.Address;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.SegmentCar;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.requests.CarChangeSearchReqObj;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.clicklisteners.MembershipChangeClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.dialogs.DateTimeDialogFragment;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PostListener;
import com.melmevik.Serko.network.PutListener;
import com.melmevik.Serko.widget.SegmentScrollView;
import com.melmevik.Serko.widget.SerkoAlertBuilder;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Registered as the click listener for the loyalty, map, call, change and cancel buttons. onClick
 * tells them apart by view id.
 */
public class CarSegmentFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreate to the host activity and used as the Context for strings, dialogs,
     * animations and listeners. onDestroy clears it only while it still points at this fragment's
     * activity, so another live instance's value is left in place.
     */
    public static Activity that;

    /**
     * Fragment arguments. Only "booking_id" and "segment_id" are read from them.
     */
    protected Bundle mBundleData;
    protected Booking booking;
    /**
     * Bundle.getInt returns 0 for a missing key, so a bundle without the key leaves the id at 0.
     */
    private int bookingId;
    private int segmentId;
    /**
     * Resolved from the booking in onCreateView by segmentId and cast to SegmentCar. Both the view
     * filling and the click handlers read it.
     */
    private SegmentCar segment;

    /**
     * Numbers of the booking's car loyalty memberships, in list order. It is passed to
     * ProfileOptionsAdapter as the current selection. It stays null when the booking has no
     * memberships.
     */
    private String[] membershipNo;

    protected LinearLayout btnCall;
    protected LinearLayout btnCancel;
    protected LinearLayout btnChange;

    private TextView mainTitle;
    private TextView topTitle;
    private TextView bottomTitle;
    private TextView detailTitle;
    private TextView topDetails;
    private TextView bottomDetails;
    private TextView topText;
    private TextView topTime;
    private TextView topTimeAmPm;
    private TextView bottomText;
    private TextView bottomTime;
    private TextView bottomTimeAmPm;

    private TextView noNights;
    private TextView carType;
    private TextView carClass;
    private TextView carCategory;
    private TextView transmission;
    private TextView airCondition;
    private TextView loyaltyNo;
    private TextView status;

    /**
     * Labels and icon of the shared action buttons. onCreateView gives them car-specific text and
     * a clock icon.
     */
    private TextView btnCancelText;
    private TextView btnChangeText;
    private ImageView btnChangeIcon;


    protected LinearLayout contentView;
    /**
     * Sticky header. It is translated by the scroll callbacks in uiSetup so that it never sits
     * above the placeholder view.
     */
    private LinearLayout mStickyTop;

    /**
     * Kept across view recreation. onCreateView rebuilds it only when it is null or a booking
     * update is forced, and otherwise returns the same tree.
     */
    private ViewGroup rootView;
    private View mPlaceholder;

    private SegmentScrollView mSegmentScrollView;

    /**
     * Loaded once in onCreate and replayed on contentView each time the views are rebuilt.
     */
    private Animation slideup;
    /**
     * MapView needs its host to forward lifecycle events. onResume, onPause, onSaveInstanceState
     * and onDestroy do this for both map views.
     */
    private MapView mapViewTop;
    private MapView mapViewBottom;

    /**
     * Segment count of the booking when the views were built. A value of 1 makes the cancel action
     * delete the whole booking instead of one segment.
     */
    private int segmentCount;

    /**
     * Pickup and drop-off local times, parsed in onCreateView. They feed the header texts and also
     * seed the change dialog's calendars and pickers.
     */
    private DateTime dt;
    private DateTime dt2;
    
    /////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCT CALLBACKS
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports the screen name through the BaseFragment helper.
        setCurrentScreen("Rental_Car_Detail", null);

        mBundleData = getArguments();

        // Without arguments the method stops here. The ids stay 0 and `that` and slideup stay
        // unassigned, while onCreateView reads `that` right away.
        if (mBundleData == null) {
            return;
        }

        bookingId = mBundleData.getInt("booking_id");
        segmentId = mBundleData.getInt("segment_id");

        // Must be set before onCreateView, which uses it for its first string lookup.
        that = getActivity();

        slideup = AnimationUtils.loadAnimation(that, R.anim.slide_up);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitleText(that.getString(R.string.car_title));

        // On a first build, or when AppApplication.forceBookingUpdate is set, the booking is
        // reloaded and the views are rebuilt. Otherwise the cached rootView comes back unchanged,
        // so a return from the back stack shows the earlier data.
        if ((AppApplication.forceBookingUpdate || rootView == null)) {

            booking = AppApplication.getBookings(false).getBookingById(true, bookingId);
            // If the booking or segment is not found, the else branch returns null and no view is
            // shown.
            segment = booking != null ? (SegmentCar) booking.getSegmentById(true, segmentId, null) : null;
            if (segment != null) {
                // Captured here so the cancel dialog can choose between deleting the booking and
                // deleting the segment.
                segmentCount = booking.segments.size();

                // Must run before any setText below, because it assigns every view field. It also
                // reads segment.change and segment.cancel, so segment must already be set.
                uiSetup(inflater, container);

                // Both the formatted header texts and the change dialog's starting times come from
                // these two values.
                dt = new DateTime(segment.pickup.getLocal());
                dt2 = new DateTime(segment.dropOff.getLocal());

                // Set values
                mainTitle.setText(segment.carCompany.name.toUpperCase());

                btnChangeIcon.setImageResource(R.drawable.ic_clock);
                btnChangeText.setText(that.getString(R.string.btn_change_car));
                btnCancelText.setText(that.getString(R.string.btn_cancel_car_booking));

                // The title is the pickup string resource followed by the upper-cased location
                // name. When pickupLocation is null, UtilsText.chkNull receives null in place of
                // the name before toUpperCase runs.
                topTitle.setText(that.getString(R.string.car_pickup_title) + UtilsText.chkNull(segment.pickupLocation != null ? segment.pickupLocation.name.name : null).toUpperCase());
                // Time, AM/PM marker and short date are printed separately with the shared
                // UtilsApp formatters, so each part lands in its own TextView.
                topTime.setText(UtilsApp.dtfTime.print(dt));
                topTimeAmPm.setText(UtilsApp.dtfAmPm.print(dt).toUpperCase());
                topText.setText(UtilsApp.dtfDateShorter.print(dt));

                bottomTitle.setText(that.getString(R.string.car_dropoff_title) + UtilsText.chkNull(segment.dropOffLocation != null ? segment.dropOffLocation.name.name : null).toUpperCase());
                bottomTime.setText(UtilsApp.dtfTime.print(dt2));
                bottomTimeAmPm.setText(UtilsApp.dtfAmPm.print(dt2).toUpperCase());
                bottomText.setText(UtilsApp.dtfDateShorter.print(dt2));

                detailTitle.setText(UtilsText.chkNull(segment.confirmation).toUpperCase());
                // The integer duration becomes text by string concatenation, so 3 becomes "3".
                noNights.setText(segment.duration + "");
                carType.setText(UtilsText.chkNull(segment.carType));
                carClass.setText(UtilsText.chkNull(segment.carModel));
                carCategory.setText(UtilsText.chkNull(segment.category));
                transmission.setText(UtilsText.chkNull(segment.transmission));
                airCondition.setText(UtilsText.chkNull(segment.fuelAirCon));
                status.setText(UtilsText.chkNull(segment.status));
                // The status text and its colour both come from segment.status.
                // UtilsApp.getStatusColor maps the status to a colour resource.
                status.setTextColor(that.getResources().getColor(UtilsApp.getStatusColor(segment.status)));

                Address address1 = segment.pickupLocationAddress;
                if (address1 != null) {
                    // Street lines are joined with newlines, so ["1 Main St", "Level 2"] shows as
                    // two lines and an empty list shows "". A null address leaves the layout's own
                    // text.
                    topDetails.setText(address1.streetAddress.size() > 0 ? UtilsApp.joinString(address1.streetAddress, "\n") : "");
                }
                Address address2 = segment.dropOffLocationAddress;
                if (address2 != null) {
                    bottomDetails.setText(address2.streetAddress.size() > 0 ? UtilsApp.joinString(address2.streetAddress, "\n") : "");
                }

                // Initialises the Maps API before CameraUpdateFactory is used in the async
                // callbacks below.
                MapsInitializer.initialize(getActivity());
                // On a forced rebuild, the old MapViews from the previous tree are destroyed
                // before the fields are pointed at the new tree's views.
                if (mapViewTop != null) mapViewTop.onDestroy();
                if (mapViewBottom != null) mapViewBottom.onDestroy();
                mapViewTop = (MapView) rootView.findViewById(R.id.mapViewTop);
                // Gets the same bundle that onSaveInstanceState filled through the MapViews, so
                // map state can be restored.
                mapViewTop.onCreate(savedInstanceState);
                mapViewBottom = (MapView) rootView.findViewById(R.id.mapViewBottom);
                mapViewBottom.onCreate(savedInstanceState);
                // Without Play services both maps are hidden and their buttons never get a click
                // listener.
                if (UtilsApp.checkPlayServices(that)) {
                    if (segment.pickupLocation != null) {
                        // The map button is wired only when a pickup location exists, because its
                        // click handler reads pickupLocation's map location and name.
                        rootView.findViewById(R.id.mapBtnTop).setOnClickListener(this);
                        // Runs once the map is ready. It turns off zoom controls, moves the camera
                        // to the pickup point at zoom level 14 and drops one marker there.
                        mapViewTop.getMapAsync(googleMap -> {
                            double latitude = segment.pickupLocation.mapLocation.latitude;
                            double longitude = segment.pickupLocation.mapLocation.longitude;
                            LatLng point = new LatLng(latitude, longitude);
                            UiSettings uiSettings = googleMap.getUiSettings();
                            uiSettings.setZoomControlsEnabled(false);
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
                            googleMap.addMarker(new MarkerOptions().position(point));
                        });
                    } else {
                        mapViewTop.setVisibility(View.GONE);
                    }

                    if (segment.dropOffLocation != null) {
                        rootView.findViewById(R.id.mapBtnBottom).setOnClickListener(this);
                        // Same setup as the pickup map, using the drop-off location.
                        mapViewBottom.getMapAsync(googleMap -> {
                            double latitude = segment.dropOffLocation.mapLocation.latitude;
                            double longitude = segment.dropOffLocation.mapLocation.longitude;
                            LatLng point = new LatLng(latitude, longitude);
                            UiSettings uiSettings = googleMap.getUiSettings();
                            uiSettings.setZoomControlsEnabled(false);
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
                            googleMap.addMarker(new MarkerOptions().position(point));
                        });
                    } else {
                        mapViewBottom.setVisibility(View.GONE);
                    }
                } else {
                    mapViewTop.setVisibility(View.GONE);
                    mapViewBottom.setVisibility(View.GONE);
                }

                // Copies each membership number in order. With one membership its number is shown.
                // With two or more the loyalty_multiple string is shown instead, e.g. ["A1"] shows
                // "A1" and ["A1","B2"] shows the multiple text.
                if (booking.carLoyaltyMemberships != null && booking.carLoyaltyMemberships.size() > 0) {
                    membershipNo = new String[booking.carLoyaltyMemberships.size()];
                    for (int i = 0; i < booking.carLoyaltyMemberships.size(); i++) {
                        membershipNo[i] = booking.carLoyaltyMemberships.get(i).number;
                    }
                    loyaltyNo.setText(membershipNo.length > 1 ? that.getString(R.string.loyalty_multiple) : membershipNo[0]);
                }
                // Plays only when the views were rebuilt. A cached rootView is returned without
                // animation.
                contentView.startAnimation(slideup);

            } else {
                return null;
            }
        }
        // Either the tree built just now or the cached one from an earlier call.
        return rootView;
    }

    /**
     * Called when the fragment is no longer resumed.
     */
    @Override
    public void onPause() {
        // Forwards the pause to both maps after the fragment's own pause.
        super.onPause();
        if (mapViewTop != null) mapViewTop.onPause();
        if (mapViewBottom != null) mapViewBottom.onPause();
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapViewTop != null) mapViewTop.onResume();
        if (mapViewBottom != null) mapViewBottom.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes map state into the fragment's outState. onCreateView passes the same bundle back
        // to MapView.onCreate.
        if (mapViewTop != null) mapViewTop.onSaveInstanceState(outState);
        if (mapViewBottom != null) mapViewBottom.onSaveInstanceState(outState);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // ON CLICK CALLBACK
    /////////////////////////////////////////////////////////////////////////////////////

    public void onClick(View v) {
        // When tripDataQueue returns true, the click is dropped before any action runs.
        if (((BaseActivity) that).tripDataQueue(that, 9999, "CarSegmentFragment OnClick")) {
            return;
        }

        switch (v.getId()) {
            case R.id.btnLoyaltyNumber:
                // The choices come from the user profile's car memberships, and membershipNo marks
                // those already on the booking. With -1 no row starts checked.
                // MembershipChangeClickListener gets the booking id and path and handles the
                // selection.
                List<Membership> membershipProfile = AppApplication.getProfile().carLoyaltyMemberships;
                ProfileOptionsAdapter profileOptionsAdapter = new ProfileOptionsAdapter(that, membershipProfile, Action.ACTION_PROFILE_MEMBERSHIP_SELECT, membershipNo);
                AlertDialog.Builder builder = new AlertDialog.Builder(that);
                builder.setTitle(that.getString(R.string.loyalty_select))
                        .setSingleChoiceItems(profileOptionsAdapter, -1, new MembershipChangeClickListener(that, profileOptionsAdapter, bookingId, "travel/loyalty/car/booking"))
                        .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener());
                builder.create().show();
                break;

            case R.id.mapBtnTop:
                // Replaces this fragment with a full map of the pickup location. The button is
                // only wired when pickupLocation is not null.
                replaceFragment(MapFragment.newInstance(segment.pickupLocation.mapLocation, "Car_Map", segment.pickupLocation.name.name, false), null, true, true);
                break;

            case R.id.mapBtnBottom:
                replaceFragment(MapFragment.newInstance(segment.dropOffLocation.mapLocation, "Car_Map", segment.dropOffLocation.name.name, false), null, true, true);
                break;

            case R.id.btnCall:

                // The phone is read from the current bookings store at click time, not from the
                // booking field. uiSetup wires this button only when that phone is not empty.
                String calledPhone = AppApplication.getBookings(false).getBookingById(true, bookingId).agency.phone;
                UtilsApp.makePhoneCall(that, calledPhone);
                break;

            case R.id.btnCancel:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(that);

                // Nothing is sent until the user confirms with the positive button. The negative
                // button only closes the dialog.
                alertDialogBuilder.setTitle(that.getString(R.string.car_cancel_title))
                        .setMessage(that.getString(R.string.car_cancel_message))
                        .setNegativeButton(that.getString(R.string.alert_no), new CancelDialogClickListener())
                        .setPositiveButton(that.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The bundle carries both ids and the success message to the
                                // PutListener, which receives it together with the response or
                                // error.
                                Bundle bundle = new Bundle();
                                bundle.putInt("booking_id", bookingId);
                                bundle.putInt("segment_id", segmentId);
                                bundle.putString("message", that.getString(R.string.car_cancelled_message));

                                // Last remaining segment: cancel the whole booking
                                if (segmentCount == 1) {

                                    // The progress indicator is shown before the request starts.
                                    showProgress(true);
                                    PutListener requestListener = new PutListener(that, Action.ACTION_CANCEL_LAST_SEGMENT, false, bundle);
                                    // Observable.just(true).flatMap creates the API call only on
                                    // subscription. mySchedulers sets the threads, both outcomes
                                    // go to the listener, and the Disposable goes to addDisposable
                                    // from BaseFragment.
                                    Disposable disposable =
                                            Observable
                                                    .just(true)
                                                    .flatMap((b) -> ApiClient
                                                            .getApiService()
                                                            .deleteBooking(bookingId))
                                                    .compose(ApiClient.mySchedulers())
                                                    .subscribe((response) -> {
                                                                requestListener.onRequestSuccess(response);
                                                            }, (throwable) -> {
                                                                requestListener.onRequestFailure(throwable);
                                                            }
                                                    );
                                    addDisposable(disposable);

                                }
                                // Other segments remain: cancel only this car segment
                                else {
                                    showProgress(true);
                                    // For example, with segmentCount 3 this path calls
                                    // deleteCarBookingSegment(bookingId, segmentId) with
                                    // ACTION_CANCEL_SEGMENT. With segmentCount 1 the branch above
                                    // calls deleteBooking(bookingId) instead.
                                    PutListener requestListener = new PutListener(that, Action.ACTION_CANCEL_SEGMENT, false, bundle);
                                    Disposable disposable =
                                            Observable
                                                    .just(true)
                                                    .flatMap((b) -> ApiClient
                                                            .getApiService()
                                                            .deleteCarBookingSegment(bookingId, segmentId))
                                                    .compose(ApiClient.mySchedulers())
                                                    .subscribe((response) -> {
                                                                requestListener.onRequestSuccess(response);
                                                            }, (throwable) -> {
                                                                requestListener.onRequestFailure(throwable);
                                                            }
                                                    );
                                    addDisposable(disposable);
                                }
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
            case R.id.btnChange:
                // Opens the dialog only when the changeCar feature flag allows it. Otherwise the
                // click does nothing here.
                if (UtilsApp.featureActionable(that, AppApplication.features.myTrips.carDetails.changeCar)) {
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(that);
                    // Inflated with no parent, since the dialog attaches it. The lint suppression
                    // covers the null root.
                    @SuppressLint("InflateParams") final View dualTimePicker = layoutInflaterAndroid.inflate(R.layout.dialog_change_dual_time, null, false);
                    final SerkoAlertBuilder serkoAlertBuilder = new SerkoAlertBuilder(that);
                    serkoAlertBuilder.setView(dualTimePicker);
                    // The builder holds the two date labels and two result calendars. Each label
                    // is passed to DateTimeDialogFragment with its calendar, and the OK button
                    // reads the calendars back.
                    serkoAlertBuilder.textView1 = dualTimePicker.findViewById(R.id.dialogTopDate);
                    serkoAlertBuilder.textView2 = dualTimePicker.findViewById(R.id.dialogBottomDate);

                    final TextView dialogTopText = dualTimePicker.findViewById(R.id.dialogTopText);
                    final TextView dialogBottomText = dualTimePicker.findViewById(R.id.dialogBottomText);

                    dialogTopText.setText(that.getString(R.string.car_pickup_change));
                    dialogBottomText.setText(that.getString(R.string.car_dropoff_change));

                    // The labels start from the segment's booked times, printed with dtfDateTime.
                    serkoAlertBuilder.textView1.setText(UtilsApp.dtfDateTime.print(new DateTime(segment.pickup.getLocal())));
                    serkoAlertBuilder.textView2.setText(UtilsApp.dtfDateTime.print(new DateTime(segment.dropOff.getLocal())));
                    serkoAlertBuilder.retCalendar1 = new GregorianCalendar();
                    serkoAlertBuilder.retCalendar2 = new GregorianCalendar();

                    // Set calendars to current object date
                    serkoAlertBuilder.retCalendar1.setTimeInMillis(dt.getMillis());
                    // Both calendars start at the booked instants, so pressing OK without picking
                    // sends the booked times back unchanged.
                    serkoAlertBuilder.retCalendar2.setTimeInMillis(dt2.getMillis());

                    serkoAlertBuilder.textView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each time, the picker opens at the booked pickup time from dt, not
                            // at retCalendar1. The result target is still retCalendar1.
                            Calendar newCalendar = new GregorianCalendar();
                            newCalendar.setTimeInMillis(dt.getMillis());
                            DateTimeDialogFragment newFragment = DateTimeDialogFragment.newInstance(serkoAlertBuilder, that, newCalendar, serkoAlertBuilder.textView1, serkoAlertBuilder.retCalendar1);
                            newFragment.show(getFragmentManager(), null);
                        }
                    });
                    serkoAlertBuilder.textView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same as the pickup picker, but it opens at dt2 and writes to the
                            // drop-off label and retCalendar2.
                            Calendar newCalendar = new GregorianCalendar();
                            newCalendar.setTimeInMillis(dt2.getMillis());
                            DateTimeDialogFragment newFragment = DateTimeDialogFragment.newInstance(serkoAlertBuilder, that, newCalendar, serkoAlertBuilder.textView2, serkoAlertBuilder.retCalendar2);
                            newFragment.show(getFragmentManager(), null);
                        }
                    });

                    serkoAlertBuilder.setTitle("Update car rental")
                            .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                            .setPositiveButton(that.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                    // The request carries the segment id and both chosen times as
                                    // ISO strings from dtfISO. The bundle repeats those strings as
                                    // new_pickup and new_dropoff for the PostListener.
                                    CarChangeSearchReqObj change = new CarChangeSearchReqObj();
                                    change.id = segmentId;
                                    change.setPickup(UtilsApp.dtfISO.print(serkoAlertBuilder.retCalendar1.getTimeInMillis()));
                                    change.setDropOff(UtilsApp.dtfISO.print(serkoAlertBuilder.retCalendar2.getTimeInMillis()));
                                    showProgress(true);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("booking_id", bookingId);
                                    bundle.putInt("segment_id", segmentId);
                                    bundle.putString("new_pickup", UtilsApp.dtfISO.print(serkoAlertBuilder.retCalendar1.getTimeInMillis()));
                                    bundle.putString("new_dropoff", UtilsApp.dtfISO.print(serkoAlertBuilder.retCalendar2.getTimeInMillis()));
                                    PostListener requestListener = new PostListener(that, Action.ACTION_CAR_CHANGE_SEARCH, bundle);
                                    // Uses the same deferred Rx pattern as the cancel calls. The
                                    // POST to postCarChangeSearch is built on subscription and its
                                    // outcome goes to the ACTION_CAR_CHANGE_SEARCH listener.
                                    Disposable disposable = Observable.just(true)
                                            .flatMap((b) -> ApiClient.getApiService().postCarChangeSearch(change))
                                            .compose(ApiClient.mySchedulers())
                                            .subscribe((response) -> {
                                                        requestListener.onRequestSuccess(response);
                                                    }, (throwable) -> {
                                                        requestListener.onRequestFailure(throwable);
                                                    }
                                            );
                                    addDisposable(disposable);


                                }
                            });
                    AlertDialog alertDialog2 = serkoAlertBuilder.create();
                    alertDialog2.show();
                }
                break;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // DESTRUCT CALLBACKS
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases both maps when the fragment is destroyed. A forced rebuild in onCreateView also
        // destroys replaced maps.
        if (mapViewTop != null) mapViewTop.onDestroy();
        if (mapViewBottom != null) mapViewBottom.onDestroy();
        // `that` is static, so it is cleared only when it still belongs to this activity.
        if (that == getActivity()) {
            that = null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // HELPER PRIVATE METHODS
    /////////////////////////////////////////////////////////////////////////////////////

    private void uiSetup(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching, since onCreateView returns rootView for the fragment to
        // attach. container only supplies layout parameters.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_segment_item_car, container, false);
        mStickyTop = rootView.findViewById(R.id.stickyTop);
        mPlaceholder = rootView.findViewById(R.id.stickyPlaceholder);
        mSegmentScrollView = rootView.findViewById(R.id.segmentScrollView);
        // The header moves to the larger of the placeholder's top and the scroll offset. With the
        // placeholder at 300 px, a scroll of 120 gives 300 and a scroll of 450 gives 450.
        mSegmentScrollView.setCallbacks(scrollY -> mStickyTop.setTranslationY(Math.max(mPlaceholder.getTop(), scrollY)));

        // Keep the sticky header in place after layout passes
        mSegmentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Applies the same max rule after each layout pass, when the placeholder's top may
                // have moved, using the scroll view's current offset.
                mStickyTop.setTranslationY(Math.max(mPlaceholder.getTop(), mSegmentScrollView.getScrollY()));
            }
        });

        contentView = rootView.findViewById(R.id.contentView);

        btnCall = rootView.findViewById(R.id.btnCall);
        btnCancel = rootView.findViewById(R.id.btnCancel);
        btnChange = rootView.findViewById(R.id.btnChange);

        btnCancelText = rootView.findViewById(R.id.btnCancelText);
        btnChangeText = rootView.findViewById(R.id.btnChangeText);
        btnChangeIcon = rootView.findViewById(R.id.btnChangeIcon);

        mainTitle = rootView.findViewById(R.id.mainTitle);
        topTitle = rootView.findViewById(R.id.topTitle);
        bottomTitle = rootView.findViewById(R.id.bottomTitle);
        detailTitle = rootView.findViewById(R.id.detailTitle);
        topDetails = rootView.findViewById(R.id.topDetails);
        bottomDetails = rootView.findViewById(R.id.bottomDetails);
        topText = rootView.findViewById(R.id.topText);
        topTime = rootView.findViewById(R.id.topTime);
        topTimeAmPm = rootView.findViewById(R.id.topTimeAmPm);
        bottomText = rootView.findViewById(R.id.bottomText);
        bottomTime = rootView.findViewById(R.id.bottomTime);
        bottomTimeAmPm = rootView.findViewById(R.id.bottomTimeAmPm);

        noNights = rootView.findViewById(R.id.noNights);
        carType = rootView.findViewById(R.id.carType);
        carClass = rootView.findViewById(R.id.carClass);
        carCategory = rootView.findViewById(R.id.carCategory);
        transmission = rootView.findViewById(R.id.transmission);
        airCondition = rootView.findViewById(R.id.airCondition);
        loyaltyNo = rootView.findViewById(R.id.loyaltyNo);
        status = rootView.findViewById(R.id.status);

        // The loyalty button is always wired. Its dialog works whether or not membershipNo is
        // null.
        rootView.findViewById(R.id.btnLoyaltyNumber).setOnClickListener(this);

        // The call button is enabled only when the agency phone stored for this booking is not
        // empty. Otherwise it is disabled and gets no listener.
        if (!UtilsText.isEmpty(AppApplication.getBookings(false).getBookingById(true, bookingId).agency.phone)) {
            btnCall.setOnClickListener(this);
        } else {
            btnCall.setEnabled(false);
        }
        // The segment's change and cancel flags decide whether each button gets a listener or is
        // disabled.
        if (segment.change) {
            btnChange.setOnClickListener(this);
        } else {
            btnChange.setEnabled(false);
        }
        if (segment.cancel) {
            btnCancel.setOnClickListener(this);
        } else {
            btnCancel.setEnabled(false);
        }
    }

}
