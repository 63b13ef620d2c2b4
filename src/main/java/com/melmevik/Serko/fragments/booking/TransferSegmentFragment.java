/*
 * Shows the details of one transfer segment, found in the app-wide booking store by the booking
 * and segment ids passed as arguments. onCreate reads those ids and loads the animations.
 * onCreateView rebuilds the screen only when no view is cached yet or a forced update is flagged:
 * uiSetup binds the views first, and then text, visibility, buttons, the two maps and the status
 * are filled in from the segment. onClick sends each tap, by view id, to a phone call, a cancel
 * dialog that deletes through the API, the change screen, the via-stop toggle, a URL, or a
 * full-screen map. The static activity reference, the segment and the ids are shared by all of
 * these, and the lifecycle overrides pass their calls on to both MapViews.
 */
package com.melmevik.Serko.fragments.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.Address;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.SegmentTransfer;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PutListener;
import com.melmevik.Serko.widget.SegmentScrollView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import org.joda.time.DateTime;

public class TransferSegmentFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Host activity set in onCreate after the arguments check, then used everywhere as the Context
     * for strings, animations, dialogs, listeners and the BaseActivity cast in onClick.
     */
    static public Activity that;

    /**
     * Arguments bundle, read once in onCreate for the "booking_id" and "segment_id" ints.
     */
    protected Bundle mBundleData;

    /**
     * Cached inflated layout. It survives across onCreateView calls, so a return to this fragment
     * reuses the already filled views unless AppApplication.forceBookingUpdate is set.
     */
    private ViewGroup rootView;

    private TextView status;

    protected Booking booking;
    private SegmentTransfer segment;
    private int bookingId;
    private int segmentId;
    /**
     * Segment count of the booking at the time the view was built. The cancel dialog uses it to
     * choose between deleting the whole booking (count 1) and deleting only this segment.
     */
    private int segmentCount;
    /**
     * Local pickup time that feeds the top time, AM/PM and short date labels; it is assigned only
     * when the segment has a pickup time.
     */
    private DateTime dt;

    private Animation slideup;

    // UI References

    protected LinearLayout contentView;

    private LinearLayout mStickyTop;
    private View mPlaceholder;
    private SegmentScrollView mSegmentScrollView;

    private LinearLayout topLayout;
    private LinearLayout bottomLayout;

    protected LinearLayout btnCall;
    protected LinearLayout btnCancel;
    protected LinearLayout btnChange;
    private TextView btnCallText;
    private TextView btnCancelText;
    private TextView btnChangeText;
    private ImageView btnChangeIcon;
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
    private TextView driverNameText;
    private TextView vehicleRegoText;
    private TextView transferService;
    private TextView transferNumberOfVehicles;
    private TextView transferPassengers;
    private TextView transferBaggage;
    private TextView transferAssociatedFlight;
    private TextView transferSpecialInstructions;
    private TextView transferPickupArrangementText;
    private MapView mapViewTop;
    private MapView mapViewBottom;
    private ImageView viaArrow;
    private TextView viaTitle;

    private RelativeLayout viaLayout;
    private LinearLayout viaAddressesLayout;

    private LinearLayout driverNameLayout;
    private LinearLayout vehicleRegoLayout;

    /**
     * Arrow rotations for the via-stop header, played when the address list opens or closes.
     */
    private Animation rotationOpen;
    private Animation rotationClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCurrentScreen("Transfer_Detail", null);

        mBundleData = this.getArguments();
        // With no arguments, the ids stay 0 and neither the activity reference nor the animations
        // are set.
        if (mBundleData == null) {
            return;
        }

        // Bundle.getInt returns 0 for a missing key, so an absent id is read as 0 rather than
        // failing here.
        bookingId = mBundleData.getInt("booking_id");
        segmentId = mBundleData.getInt("segment_id");

        that = this.getActivity();

        slideup = AnimationUtils.loadAnimation(that, R.anim.slide_up);

        rotationOpen = AnimationUtils.loadAnimation(that, R.anim.rotate_0_to_90_degree);
        rotationClose = AnimationUtils.loadAnimation(that, R.anim.rotate_90_to_0_degree);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(that.getString(R.string.transfer_title));

        // The rebuild runs on first creation (rootView null) or on a forced refresh; otherwise the
        // earlier rootView is returned unchanged with the data it was filled with.
        if (AppApplication.forceBookingUpdate || rootView == null) {
            // ---> Load segment data from the stored booking data
            booking = AppApplication.getBookings(false).getBookingById(true, bookingId);
            // The found segment is cast to SegmentTransfer, so the segment id must name a transfer
            // segment. If the booking or segment is missing, null is returned and no view is
            // shown.
            segment = booking != null ? (SegmentTransfer) booking.getSegmentById(true, segmentId, null) : null;
            if (segment == null) {
                return null;
            }
            // Captured here only, so later changes to the booking's segments are not seen until
            // the next rebuild.
            segmentCount = booking.segments.size();


            // ---> Setup UI so that the views are initialized
            uiSetup(inflater, container);

            // ---> Fill the UI with the segment data

            if (segment.pickupTime != null)
                dt = new DateTime(segment.pickupTime.getLocal());
            else {
                // Without a pickup time the pickup title and block are hidden, and dt is not
                // reassigned.
                topTitle.setVisibility(View.GONE);
                topLayout.setVisibility(View.GONE);
            }

            // Without a drop-off address the drop-off title and block are hidden. The drop-off map
            // is decided separately, from dropOffLocation.
            if (segment.dropOffLocationAddress == null) {
                bottomTitle.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            }

            if (segment.transferCompany != null)
                mainTitle.setText(segment.transferCompany.name.toUpperCase());

            // The label follows the same rule as the number dialled in onClick: the driver when a
            // driver phone exists, otherwise the transfer company.
            if (UtilsText.isEmpty(segment.driverPhone))
                btnCallText.setText(that.getString(R.string.btn_transfer_call_taxi_company_br));
            else
                btnCallText.setText(that.getString(R.string.btn_transfer_call_driver));
            btnChangeIcon.setImageResource(R.drawable.ic_clock);
            btnChangeText.setText(that.getString(R.string.btn_change_transfer));
            btnCancelText.setText(that.getString(R.string.btn_cancel_transfer_booking));

            topTitle.setText(that.getString(R.string.transfer_pickup_title));
            topTime.setText(UtilsApp.dtfTime.print(dt));
            topTimeAmPm.setText(UtilsApp.dtfAmPm.print(dt).toUpperCase());
            topText.setText(UtilsApp.dtfDateShorter.print(dt));

            bottomTitle.setText(that.getString(R.string.transfer_dropoff_title));

            detailTitle.setText(UtilsText.chkNull(segment.confirmation).toUpperCase());
            transferService.setText(UtilsText.chkNull(segment.vehicleType));
            transferNumberOfVehicles.setText(segment.numberOfVehicles + "");
            transferBaggage.setText(segment.bookedBags + "");
            transferPassengers.setText(segment.bookedPassengers + "");

            // The associated-flight line is written only when the segment is linked to air and the
            // flight number, flight date and airport city are all present.
            if (segment.hasLinkedAir && !UtilsText.isEmpty(segment.linkedFlightNo) &&
                    !UtilsText.isEmpty(segment.linkedFlightDate) && segment.airportCity != null) {
                // Only the first 23 characters of the flight date are parsed. For example, a
                // 29-character value loses its last 6 characters, while a value shorter than 23 is
                // parsed whole by Joda DateTime.
                String forceUtc = segment.linkedFlightDate;
                if (!UtilsText.isEmpty(forceUtc) && forceUtc.length() >= 23)
                    forceUtc = forceUtc.substring(0, 23);

                // A non-empty description wins. Otherwise the text is the flight number, the
                // localized departing-from phrase with the city name, and the formatted date-time,
                // joined in that order.
                if (UtilsText.isEmpty(segment.linkedFlightDescription))
                    transferAssociatedFlight.setText(
                            segment.linkedFlightNo +
                                    that.getString(R.string.transfer_departing_from, segment.airportCity.name.name) +
                                    UtilsApp.dtfDateTime.print(new DateTime(forceUtc)));
                else
                    transferAssociatedFlight.setText(segment.linkedFlightDescription);
            }

            // The via header responds to taps only when there is at least one stop; with no stops
            // the whole via block is hidden.
            if (segment.additionalStops != null && segment.additionalStops.size() > 0) {
                viaLayout.setOnClickListener(this);

                // A single stop uses the singular string and two or more use the plural; both get
                // the count as their argument.
                if (segment.additionalStops.size() == 1)
                    viaTitle.setText(that.getString(R.string.transfer_via_stop, segment.additionalStops.size()));
                else
                    viaTitle.setText(that.getString(R.string.transfer_via_stops, segment.additionalStops.size()));

                for (Address s : segment.additionalStops) {
                    // Inflated with attachToRoot false and then added explicitly, so each stop
                    // gets its own row, and each row's text is the stop's address lines joined by
                    // newlines.
                    LinearLayout viewLayout = (LinearLayout)
                            inflater.inflate(R.layout.fragment_segment_text, container, false);

                    TextView text = viewLayout.findViewById(R.id.segment_text);
                    text.setText(UtilsApp.joinString(s.streetAddress, "\n"));

                    viaAddressesLayout.addView(viewLayout);
                }
            } else {
                viaLayout.setVisibility(View.GONE);
            }

            // Driver and vehicle rows are made visible only when driver data is provided;
            // otherwise they keep the visibility set in the layout.
            if (segment.driverDataProvided) {
                driverNameLayout.setVisibility(View.VISIBLE);
                vehicleRegoLayout.setVisibility(View.VISIBLE);

                driverNameText.setText(segment.driverName + "");
                vehicleRegoText.setText(UtilsText.chkNull(segment.driverCarRegistration));
            }

            // Address
            Address addr;

            addr = segment.pickupLocationAddress;
            if (addr != null) {
                // An empty street-address list shows an empty string; otherwise the lines are
                // joined with newlines.
                topDetails.setText(addr.streetAddress.size() > 0 ? UtilsApp.joinString(addr.streetAddress, "\n") : "");
            }

            addr = segment.dropOffLocationAddress;
            if (addr != null) {
                bottomDetails.setText(addr.streetAddress.size() > 0 ? UtilsApp.joinString(addr.streetAddress, "\n") : "");
            }

            // Buttons
            if (UtilsText.isEmpty(segment.transferCompanyPhone) &&
                    UtilsText.isEmpty(segment.driverPhone))
                btnCall.setEnabled(false);
            else {
                btnCall.setOnClickListener(this);
            }

            // The segment's change and cancel flags decide whether each button is enabled or gets
            // the click listener, never both.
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

            // Map

            MapsInitializer.initialize(getActivity());
            // On a forced rebuild the map views from the previous layout are destroyed before the
            // fields point at the new ones, so the old maps receive their final lifecycle call.
            if (mapViewTop != null) mapViewTop.onDestroy();
            if (mapViewBottom != null) mapViewBottom.onDestroy();

            mapViewTop = rootView.findViewById(R.id.mapViewTop);
            // MapView needs its host's lifecycle forwarded to it. Both maps are created even when
            // Play Services are missing, because onPause, onResume, onSaveInstanceState and
            // onDestroy call them whenever they are assigned.
            mapViewTop.onCreate(savedInstanceState);

            mapViewBottom = rootView.findViewById(R.id.mapViewBottom);
            mapViewBottom.onCreate(savedInstanceState);

            // Without Play Services both maps are hidden and no map-button listeners are attached,
            // so the full-screen map cases in onClick cannot be reached.
            if (!UtilsApp.checkPlayServices(that)) {
                mapViewTop.setVisibility(View.GONE);
                mapViewBottom.setVisibility(View.GONE);
            } else {
                if (segment.pickupLocation != null) {
                    // The map button opens a full-screen MapFragment for the pickup point; it is
                    // wired only when there are pickup coordinates.
                    rootView.findViewById(R.id.mapBtnTop).setOnClickListener(this);

                    // The callback runs once the map is ready. It centres at zoom 14 on the pickup
                    // coordinates, turns off the zoom buttons and drops a single marker.
                    mapViewTop.getMapAsync((GoogleMap googleMap) -> {
                        LatLng coordinates = new LatLng(
                                segment.pickupLocation.latitude,
                                segment.pickupLocation.longitude
                        );
                        googleMap.getUiSettings().setZoomControlsEnabled(false);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 14));
                        googleMap.addMarker(new MarkerOptions().position(coordinates));
                    });
                } else {
                    mapViewTop.setVisibility(View.GONE);
                }

                if (segment.dropOffLocation != null) {
                    rootView.findViewById(R.id.mapBtnBottom).setOnClickListener(this);

                    // Same setup as the top map, using the drop-off coordinates.
                    mapViewBottom.getMapAsync((GoogleMap googleMap) -> {
                        LatLng coordinates = new LatLng(
                                segment.dropOffLocation.latitude,
                                segment.dropOffLocation.longitude
                        );
                        googleMap.getUiSettings().setZoomControlsEnabled(false);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 14));
                        googleMap.addMarker(new MarkerOptions().position(coordinates));
                    });
                } else {
                    mapViewBottom.setVisibility(View.GONE);
                }
            }

            // Status
            status.setText(UtilsText.chkNull(segment.status));
            // UtilsApp.getStatusColor maps the status to a colour resource id, which is resolved
            // through the activity's resources.
            status.setTextColor(that.getResources().getColor(UtilsApp.getStatusColor(segment.status)));

            // The slide-up entrance plays only on a rebuild; a cached view is returned without it.
            contentView.startAnimation(slideup);
        }
        // May be the cached view from an earlier call, or null when the segment was not found.
        return rootView;
    }

    // MAPS METHODS

    @Override
    public void onPause() {
        super.onPause();
        // The map views are assigned only in the rebuild branch of onCreateView, so these calls
        // are skipped until that branch has assigned them.
        if (mapViewTop == null) return;
        // Both map fields are assigned together in onCreateView, so checking the top one covers
        // the bottom one too.
        mapViewTop.onPause();
        mapViewBottom.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same guard as in onPause, for the same reason.
        if (mapViewTop == null) return;
        mapViewTop.onResume();
        mapViewBottom.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both maps write their state into the same outState bundle that the fragment saves.
        if (mapViewTop == null) return;
        mapViewTop.onSaveInstanceState(outState);
        mapViewBottom.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // When the BaseActivity trip-data queue call returns true, the tap is dropped and none of
        // the cases below run.
        if (((BaseActivity) that).tripDataQueue(that, 9999, "TransferSegmentFragment OnClick")) {
            return;
        }
        // Created for every tap but used only by the e-ticket and pickup-information cases.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);

        switch (v.getId()) {
            case R.id.btnCall:
                // Dials the driver when a driver phone exists, otherwise the transfer company; the
                // button is enabled only if at least one of them is set.
                UtilsApp.makePhoneCall(that,
                        UtilsText.isEmpty(segment.driverPhone) ? segment.transferCompanyPhone : segment.driverPhone);
                break;

            case R.id.btnCancel:
                String message = that.getString(R.string.transfer_cancel_message);
                // The alternative message is considered only for a supplier whose lowercased code
                // equals the transfer_gpu_supplier string, and only when a pickup time exists.
                // Because only the code is lowercased, that resource string must be lowercase to
                // match.
                if (segment.transferSupplier != null &&
                        segment.pickupTime != null &&
                        segment.transferSupplier.code.toLowerCase().equals(that.getString(R.string.transfer_gpu_supplier))) {


                    // The UTC pickup string is parsed whole, unlike the linked flight date above,
                    // which is cut to 23 characters first.
                    String forceUtc = segment.pickupTime.getUtc();
                    DateTime cancelTime = new DateTime(forceUtc);
                    // TRANSFER_CANCEL is four hours. If pickup minus four hours is already past, meaning
                    // pickup is less than four hours away or has gone, the fortify message
                    // replaces the normal cancel text.
                    cancelTime = cancelTime.minus(Const.Timeout.TRANSFER_CANCEL);

                    if (cancelTime.isBeforeNow()) {
                        message = that.getString(R.string.transfer_fortify_message);
                    }
                }

                // "No" closes the dialog through CancelDialogClickListener; only "Yes" starts the
                // deletion.
                AlertDialog.Builder builder = new AlertDialog.Builder(that);
                builder.setTitle(that.getString(R.string.transfer_cancel_title))
                        .setMessage(message)
                        .setNegativeButton(that.getString(R.string.alert_no), new CancelDialogClickListener())
                        .setPositiveButton(that.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The ids and the confirmation text travel to PutListener in this
                                // bundle; only the Action value differs between the two branches.
                                Bundle bnd = new Bundle();
                                bnd.putInt("booking_id", bookingId);
                                bnd.putInt("segment_id", segmentId);
                                bnd.putString("message", that.getString(R.string.transfer_cancelled_message));

                                if (segmentCount == 1) {
                                    // Only one segment left, so the whole booking is deleted.
                                    showProgress(true);
                                    final PutListener listener =
                                            new PutListener(that,
                                                    Action.ACTION_CANCEL_LAST_SEGMENT, false, bnd);

                                    // The request is created inside flatMap, so it is issued only
                                    // on subscription, under the threading that
                                    // ApiClient.mySchedulers composes in. The result or the error
                                    // goes to the listener.
                                    Disposable disposable =
                                            Observable.just(true)
                                                    .flatMap(v -> (Observable<StatusResponse>)
                                                            ApiClient.getApiService().deleteBooking(bookingId)
                                                    )
                                                    .compose(ApiClient.mySchedulers())
                                                    .subscribe(
                                                            v -> listener.onRequestSuccess(v),
                                                            e -> listener.onRequestFailure(e)
                                                    );
                                    // Handing the subscription to addDisposable ties it to the
                                    // fragment's own disposable handling.
                                    addDisposable(disposable);
                                } else {
                                    showProgress(true);
                                    final PutListener listener =
                                            new PutListener(that,
                                                    Action.ACTION_CANCEL_SEGMENT, false, bnd);

                                    // Same pipeline as above, but it deletes only this transfer
                                    // segment from the booking.
                                    Disposable disposable =
                                            Observable.just(true)
                                                    .flatMap(v -> (Observable<StatusResponse>)
                                                            ApiClient.getApiService().deleteTransferBookingSegment(bookingId, segmentId)
                                                    )
                                                    .compose(ApiClient.mySchedulers())
                                                    .subscribe(
                                                            v -> listener.onRequestSuccess(v),
                                                            e -> listener.onRequestFailure(e)
                                                    );
                                    addDisposable(disposable);
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

            case R.id.btnChange:
                // Goes ahead only when the changeTransfer feature is actionable. The change screen
                // receives the booking id and the segment's confirmation, not the segment id.
                if (UtilsApp.featureActionable(that,
                        AppApplication.features.myTrips.transferDetails.changeTransfer)) {

                    Bundle bundle = new Bundle();
                    bundle.putInt("booking_id", bookingId);
                    bundle.putString("confirmation", segment.confirmation);

                    Fragment changeTransferFragment = new TransferChangeFragment();

                    changeTransferFragment.setArguments(bundle);
                    replaceFragment(changeTransferFragment, null, true, true);
                }
                break;

            case R.id.via_layout:
                // Each tap toggles the stop list, and the arrow animation matches the new state.
                if (viaAddressesLayout.getVisibility() == View.VISIBLE) {
                    viaAddressesLayout.setVisibility(View.GONE);
                    viaArrow.startAnimation(rotationClose);
                } else {
                    viaAddressesLayout.setVisibility(View.VISIBLE);
                    viaArrow.startAnimation(rotationOpen);
                }
                break;

            case R.id.btn_eticket:
                // This listener exists only when uiSetup found a non-empty e-ticket URL. If no app
                // can handle the view intent, a dialog shows the URL instead.
                browserIntent.setData(Uri.parse(segment.eTicketReceiptUrl));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                    UtilsApp.notificationDialog(that, "",
                            String.format("Could not open the url\n%s", segment.eTicketReceiptUrl),
                            "").show();
                }
                break;

            case R.id.btn_pickup_information:
                // Same handling as the e-ticket case, using the pickup-arrangement URL.
                browserIntent.setData(Uri.parse(segment.pickupArrangementUrl));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                    UtilsApp.notificationDialog(that, "",
                            String.format("Could not open the url\n%s", segment.pickupArrangementUrl),
                            "").show();
                }
                break;

            case R.id.mapBtnTop:
                // Opens a full-screen map of the pickup point, titled like the pickup block, under
                // the "Transfer_Map" screen name.
                Fragment mapFragment = MapFragment.newInstance(segment.pickupLocation, "Transfer_Map", that.getString(R.string.transfer_pickup_title), false);
                replaceFragment(mapFragment, null, true, true);
                break;

            case R.id.mapBtnBottom:
                mapFragment = MapFragment.newInstance(segment.dropOffLocation, "Transfer_Map", that.getString(R.string.transfer_dropoff_title), false);
                replaceFragment(mapFragment, null, true, true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same null guard as the other lifecycle forwards, because the maps exist only
        // after a rebuild.
        if (mapViewTop == null) return;
        mapViewTop.onDestroy();
        mapViewBottom.onDestroy();
    }

    // HELPERS

    private void uiSetup(LayoutInflater inflater, ViewGroup container) {
        // Reads segment for the optional sections, so it must run after segment is loaded. It also
        // replaces rootView, so every view field points into the new layout.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_segment_item_transfer, container, false);

        mStickyTop = rootView.findViewById(R.id.stickyTop);
        mPlaceholder = rootView.findViewById(R.id.stickyPlaceholder);
        mSegmentScrollView = rootView.findViewById(R.id.segmentScrollView);

        mSegmentScrollView.setCallbacks(new SegmentScrollView.Callbacks() {
            @Override
            public void onScrollChanged(int scrollY) {
                // The sticky header sits at the larger of the placeholder's top and the scroll
                // offset. With the placeholder at 300, a scrollY of 120 keeps it at 300; a scrollY
                // of 450 moves it to 450, pinning it to the top edge.
                mStickyTop.setTranslationY(Math.max(mPlaceholder.getTop(), scrollY));
            }
        });

        // Applies the same rule after every layout pass, so the header follows the placeholder
        // when sections are hidden or resized without any scrolling.
        mSegmentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mStickyTop.setTranslationY(Math.max(mPlaceholder.getTop(), mSegmentScrollView.getScrollY()));
            }
        });


        // UI elements
        contentView = rootView.findViewById(R.id.contentView);

        // Buttons
        btnCall = rootView.findViewById(R.id.btnCall);
        btnCancel = rootView.findViewById(R.id.btnCancel);
        btnChange = rootView.findViewById(R.id.btnChange);

        btnCallText = rootView.findViewById(R.id.btnCallText);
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

        viaLayout = rootView.findViewById(R.id.via_layout);
        viaTitle = rootView.findViewById(R.id.via_title);
        viaArrow = rootView.findViewById(R.id.via_arrow);

        driverNameText = rootView.findViewById(R.id.driver_name_text);
        vehicleRegoText = rootView.findViewById(R.id.vehicle_rego_text);

        transferService = rootView.findViewById(R.id.transfer_service);
        transferNumberOfVehicles = rootView.findViewById(R.id.transfer_number_of_vehicles);
        transferPassengers = rootView.findViewById(R.id.transfer_passengers);
        transferBaggage = rootView.findViewById(R.id.transfer_baggage);
        transferAssociatedFlight = rootView.findViewById(R.id.transfer_associated_flight);
        transferSpecialInstructions = rootView.findViewById(R.id.transfer_special_instructions);
        transferPickupArrangementText = rootView.findViewById(R.id.pickup_arrangement_text);

        viaAddressesLayout = rootView.findViewById(R.id.via_addresses_layout);

        driverNameLayout = rootView.findViewById(R.id.driver_name_layout);
        vehicleRegoLayout = rootView.findViewById(R.id.vehicle_rego_layout);

        topLayout = rootView.findViewById(R.id.top_layout);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);

        status = rootView.findViewById(R.id.status);

        // These four views are needed only here, so they stay local instead of becoming fields.
        LinearLayout btnPickup = rootView.findViewById(R.id.btn_pickup_information);
        LinearLayout btnEtickets = rootView.findViewById(R.id.btn_eticket);
        LinearLayout pickupArrangementLayout = rootView.findViewById(R.id.pickup_arrangement_layout);
        LinearLayout specialInstructionsLayout = rootView.findViewById(R.id.special_instructions_layout);

        // The pickup-information and e-ticket buttons are hidden when their URL is empty, so
        // onClick only ever opens non-empty URLs.
        if (UtilsText.isEmpty(segment.pickupArrangementUrl))
            btnPickup.setVisibility(View.GONE);
        else
            btnPickup.setOnClickListener(this);
        if (UtilsText.isEmpty(segment.eTicketReceiptUrl))
            btnEtickets.setVisibility(View.GONE);
        else
            btnEtickets.setOnClickListener(this);

        // The pickup-method and special-instructions sections are hidden when their text is empty;
        // otherwise the text is shown in place.
        if (UtilsText.isEmpty(segment.pickupMethod))
            pickupArrangementLayout.setVisibility(View.GONE);
        else
            transferPickupArrangementText.setText(segment.pickupMethod);

        if (UtilsText.isEmpty(segment.specialInstructions))
            specialInstructionsLayout.setVisibility(View.GONE);
        else
            transferSpecialInstructions.setText(UtilsText.chkNull(segment.specialInstructions));
    }
}
