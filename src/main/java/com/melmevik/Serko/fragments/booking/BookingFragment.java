/*
 * Shows one booking: its reference, a status alert, header actions (call the agency, cancel,
 * rename), a list of its segments and an ad banner. The booking arrives serialized in the
 * arguments, and onCreateView builds the view once unless AppApplication.forceBookingUpdate asks
 * for a rebuild. Rename, cancel, authoriser reminder and hotel policy lookup each start one API
 * call through Observable.just(true).flatMap, apply ApiClient.mySchedulers, and pass the result or
 * error to a listener. Cancelling asks for confirmation and, when the hotel segment requires it,
 * shows its cancellation policy before deleting. Menu and click actions first pass the host
 * BaseActivity's tripDataQueue check.
 */
package com.melmevik.Serko.fragments.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.adapters.BookingAdapter;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.CancellationPolicy;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentCar;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.SegmentTransfer;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.requests.TripRenameReqObj;
import com.melmevik.Serko.api.responses.CancellationPolicyResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.CustomAd;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.dialogs.CancellationPolicyDialog;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PostListener;
import com.melmevik.Serko.network.PutListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class BookingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    //UI
    public static Activity that;
    private TextView mainTitle;
    private ListView listBookings;

    private ViewGroup rootView;
    private View headerView;
    private View spacerView;
    private ImageView btnChangeIcon;
    private TextView btnChangeText;
    private TextView btnCancelText;
    private LinearLayout btnChange;
    private LinearLayout btnCall;
    private LinearLayout btnCancel;
    private LinearLayout bookingAlertLayout;
    private TextView bookingAlertText;
    private ImageView bookingAlertArrow;
    private AlertDialog.Builder alertDialogBuilder;
    /**
     * Holds the last dialog built; the authoriser dialog's phone and email handlers cancel through
     * this field, so it must still point to that dialog when they run.
     */
    private AlertDialog alertDialog;
    /**
     * Created once in onCreate and reused for every policy lookup.
     */
    private CancellationPolicyDialog cancelPolicyDialog;
    /**
     * The current banner; replaced on each rebuild and paused, resumed and destroyed with the
     * fragment's lifecycle.
     */
    private PublisherAdView mAdView;

    //Data
    private Booking mBooking;

    /**
     * onCreate reads the booking back from the "booking" argument.
     */
    public static BookingFragment newInstance(Booking booking) {
        Bundle args = new Bundle();
        args.putSerializable("booking", booking);

        BookingFragment f = new BookingFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentScreen("Trips", null);

        Bundle b = getArguments();
        // Without arguments nothing below runs: mBooking, the policy dialog and that stay unset
        // and the options menu is not enabled.
        if (b == null) {
            return;
        }
        mBooking = (Booking) b.getSerializable("booking");
        cancelPolicyDialog = new CancellationPolicyDialog(getActivity());
        that = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(mBooking.name);
        // The flag is cleared before rebuilding, so only the next view creation after a request
        // rebuilds; otherwise the stored rootView is returned as is.
        if (AppApplication.forceBookingUpdate || rootView == null) {
            if (AppApplication.forceBookingUpdate) AppApplication.forceBookingUpdate = false;
            uiSetup(inflater, container);
            // The ad request is built from all bookings in the store, not only this one.
            CustomAd customAd = new CustomAd(AppApplication.getBookings(false).bookings);
            // Any banner from an earlier build is destroyed before a new one replaces it.
            if (mAdView != null) mAdView.destroy();
            final PublisherAdView adView = new PublisherAdView(that);
            mAdView = adView;
            adView.setAdSizes(AdSize.SMART_BANNER);
            adView.setAdUnitId(that.getString(R.string.ad_banner_unit_id_2));
            adView.loadAd(customAd.getAdRequest());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Loads can repeat on the same banner; adding it only while it has no parent
                    // avoids the exception addView throws for a view that already has one.
                    if (adView.getParent() == null) {
                        ((RelativeLayout) rootView.findViewById(R.id.bannerAdView)).addView(adView);
                    }
                }
            });

            // The header's change and cancel buttons are relabelled here as rename-trip and
            // cancel-trip.
            btnChangeIcon.setImageResource(R.drawable.flight_detail_rename);
            btnChangeText.setText(that.getString(R.string.btn_rename_trip));
            btnCancelText.setText(that.getString(R.string.btn_cancel_trip));

            //UI
            mainTitle.setText(mBooking.gdsLocator);

            //Alerts
            if (mBooking.status != null) {
                // Status text is matched exactly and case-sensitively; any other value adds no
                // alert content or listener, leaving the alert as the layout defines it.
                if (mBooking.status.equals("Pending")) {
                    bookingAlertLayout.setVisibility(View.VISIBLE);
                    bookingAlertLayout.setBackgroundResource(R.drawable.shape_btn_status_2);
                    bookingAlertText.setText(that.getString(R.string.trip_status_pending));

                    // The alert opens the authoriser dialog only when a profile is loaded and does
                    // not use third-party authorisation; otherwise the arrow is hidden, keeping
                    // its space, and there is no listener.
                    if (AppApplication.getProfile() != null && !AppApplication.getProfile().usesThirdPartyAuthorisation) {
                        bookingAlertLayout.setOnClickListener(this);
                    } else {
                        bookingAlertArrow.setVisibility(View.INVISIBLE);
                    }

                } else if (mBooking.status.equals("Cancelled")) {//Cancellations
                    bookingAlertLayout.setVisibility(View.VISIBLE);
                    bookingAlertLayout.setBackgroundResource(R.drawable.shape_btn_status_3);
                    bookingAlertText.setText(that.getString(R.string.trip_status_cancelled));

                    if (AppApplication.getProfile() != null && !AppApplication.getProfile().usesThirdPartyAuthorisation) {
                        bookingAlertLayout.setOnClickListener(this);
                    } else {
                        bookingAlertArrow.setVisibility(View.INVISIBLE);
                    }

                } else if (mBooking.status.equals("Rejected")) {//Rejection alert
                    bookingAlertLayout.setVisibility(View.VISIBLE);
                    bookingAlertLayout.setBackgroundResource(R.drawable.shape_btn_status_3);
                    bookingAlertText.setText(that.getString(R.string.trip_status_rejected));

                    if (AppApplication.getProfile() != null && !AppApplication.getProfile().usesThirdPartyAuthorisation) {
                        bookingAlertLayout.setOnClickListener(this);
                    } else {
                        bookingAlertArrow.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Header and footer are added before setAdapter, which older Android versions require,
            // and are not selectable. Each rebuild inflates a new list in uiSetup, so they are
            // never added twice.
            listBookings.addHeaderView(headerView, null, false);
            listBookings.addFooterView(spacerView, null, false);
            listBookings.setAdapter(new BookingAdapter(that, mBooking.segments));
            listBookings.setOnItemClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        // The banner is paused before the fragment pauses and resumed after it resumes.
        if (mAdView != null) mAdView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) mAdView.resume();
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When tripDataQueue returns true the item is reported as unhandled and nothing is shared.
        if (((BaseActivity) that).tripDataQueue(that, 9999, "BookingFragment OnOptionsItemSelected")) {
            return false;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.action_share) {
            UtilsApp.shareItinerary(getActivity(), mBooking.segments);

        }
        // The share item still falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Every click in this fragment, including the header buttons and the status alert, is
        // gated by the same check.
        if (((BaseActivity) that).tripDataQueue(that, 9999, "BookingFragment OnClick")) return;

        switch (v.getId()) {
            case R.id.btnCancel:
                cancel();
                break;
            case R.id.btnCall:
                UtilsApp.makePhoneCall(that, mBooking.agency.phone);
                break;
            case R.id.btnChange:
                // Renaming only happens when the renameTrip feature is actionable; otherwise the
                // click does nothing here.
                if (UtilsApp.featureActionable(that, AppApplication.features.myTrips.renameTrip)) {
                    LayoutInflater li = LayoutInflater.from(that);
                    View promptsView = li.inflate(R.layout.dialog_field_update, null, false);

                    alertDialogBuilder = new AlertDialog.Builder(that);
                    alertDialogBuilder.setView(promptsView);
                    final EditText dialogEditText = (EditText) promptsView.findViewById(R.id.dialogEditText);
                    dialogEditText.setText(mBooking.name);

                    // The cancel button's listener gets the EditText; the authoriser dialog's does
                    // not.
                    alertDialogBuilder
                            .setTitle(that.getString(R.string.trip_rename))
                            .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener(that, dialogEditText))
                            .setPositiveButton(that.getString(R.string.alert_ok), new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Input is trimmed, so a blank or all-space name sends no
                                    // request, but the keyboard is hidden either way.
                                    String newTitle = dialogEditText.getText().toString().trim();
                                    if (!newTitle.equals("")) {
                                        TripRenameReqObj data = new TripRenameReqObj();
                                        data.name = newTitle;

                                        // The new name and booking id go to the PutListener as
                                        // extras alongside the response.
                                        Bundle extras = new Bundle();
                                        extras.putString("new_name", newTitle);
                                        extras.putInt("booking_id", mBooking.id);

                                        showProgress(true);
                                        PutListener listener = new PutListener(that, Action.ACTION_RENAME_BOOKING, false, extras);
                                        // Wrapping the call in just(true).flatMap means
                                        // updateBookingName is only invoked when the chain is
                                        // subscribed.
                                        Disposable disposable = Observable.just(true)
                                                .flatMap(it -> ApiClient.getApiService().updateBookingName(mBooking.id, data))
                                                .compose(ApiClient.mySchedulers())
                                                .subscribe(response -> listener.onRequestSuccess(response),
                                                        throwable -> listener.onRequestFailure(throwable));
                                        addDisposable(disposable);
                                    }
                                    UtilsApp.hideSoftInput(that, dialogEditText);
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    // Opens the keyboard together with the dialog so the prefilled name can be
                    // edited at once.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alertDialog.show();
                }
                break;
            // Reached only from the status alert, which gets this listener only for profiles
            // without third-party authorisation.
            case R.id.booking_alert_layout:
                LayoutInflater li = LayoutInflater.from(that);
                View promptsView = li.inflate(R.layout.dialog_contact_authorizer, null);

                View phoneLayout = promptsView.findViewById(R.id.btn_call);
                View emailLayout = promptsView.findViewById(R.id.btn_email);

                String contactString = that.getString(R.string.contact_authoriser_for_approval);

                // When the name is empty after chkNull, the unavailable-name text is appended
                // instead.
                if (UtilsText.chkNull(mBooking.authoriser.name).isEmpty()) {
                    contactString += that.getString(R.string.contact_name_unavailable);
                } else {
                    contactString += that.getString(R.string.contact_authorizer) + mBooking.authoriser.name + "\n";
                }

                // Without a phone the call row is hidden; the email row is always shown.
                if (UtilsText.chkNull(mBooking.authoriser.phone).isEmpty()) {
                    phoneLayout.setVisibility(View.GONE);
                }

                alertDialogBuilder = new AlertDialog.Builder(that);
                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder
                        .setTitle(that.getString(R.string.contact_authorizer_text))
                        .setMessage(contactString)
                        .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener());
                alertDialog = alertDialogBuilder.create();
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog.show();

                phoneLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UtilsApp.makePhoneCall(that, mBooking.authoriser.phone);
                        // The dialog is closed right after dialling starts.
                        alertDialog.cancel();
                    }
                });

                emailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle extras = new Bundle();
                        // First name only; a single-word name is used whole
                        String authoriserName = UtilsText.chkNull(mBooking.authoriser.name);
                        // For "First Last" the space is at index 5, giving "First"; with no space
                        // indexOf returns -1 and the whole name is used; a leading space gives
                        // index 0 and an empty name.
                        int spaceIndex = authoriserName.indexOf(" ");
                        extras.putString("contact_name", spaceIndex < 0 ? authoriserName : authoriserName.substring(0, spaceIndex));

                        showProgress(true);
                        PostListener listener = new PostListener(that, Action.ACTION_REMIND_AUTHORISER, extras);
                        Disposable disposable = Observable.just(true)
                                .flatMap(it -> ApiClient.getApiService().postBookingAuthemail(mBooking.id))
                                .compose(ApiClient.mySchedulers())
                                .subscribe(response -> listener.onRequestSuccess(response),
                                        throwable -> listener.onRequestFailure(throwable));
                        addDisposable(disposable);

                        // The dialog closes as soon as the request starts; the PostListener
                        // handles the outcome.
                        alertDialog.cancel();
                    }
                });
                break;
        }
    }

    /**
     * Position counts the header row, but getItemAtPosition resolves through the header-wrapped
     * adapter, so position 1 yields the first segment; the header is not selectable and never
     * arrives here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        args.putSerializable("booking", mBooking);
        args.putInt("booking_id", mBooking.id);
        args.putInt("segment_id", ((Segment) parent.getItemAtPosition(position)).id);

        Fragment f = null;
        Segment selectedSegment = (Segment) parent.getItemAtPosition(position);
        // An air segment without a flights list opens nothing; otherwise the first flight's
        // sequence number is passed.
        if (selectedSegment instanceof SegmentAir && ((SegmentAir) selectedSegment).flights != null) {
            if (UtilsApp.featureActionable(that, AppApplication.features.myTrips.flightDetails)) {
                f = new AirSegmentFragment();
                that.getString(R.string.flight_title);
                args.putInt("flight_sequence_number", ((SegmentAir) parent.getItemAtPosition(position)).flights.get(0).sequenceNo);
            }
        } else if (selectedSegment instanceof SegmentHotel) {
            if (UtilsApp.featureActionable(that, AppApplication.features.myTrips.hotelDetails)) {
                f = new HotelSegmentFragment();
                that.getString(R.string.hotel_title);
            }
        } else if (selectedSegment instanceof SegmentCar) {
            if (UtilsApp.featureActionable(that, AppApplication.features.myTrips.carDetails)) {
                f = new CarSegmentFragment();
                that.getString(R.string.car_title);
            }
        } else if (selectedSegment instanceof SegmentTransfer) {
            if (UtilsApp.featureActionable(that, AppApplication.features.myTrips.transferDetails)) {
                f = new TransferSegmentFragment();
                that.getString(R.string.transfer_title);
            }
        }

        // f stays null when the segment type is not one of the four handled or its feature is not
        // actionable, and the click is ignored.
        if (f != null) {
            f.setArguments(args);
            replaceFragment(f, "my_trip", true, true);
        }
    }

    /**
     * Header and spacer are inflated without a parent and attached to the list later; the action
     * buttons live in the header, not in rootView.
     */
    private void uiSetup(LayoutInflater inflater, ViewGroup container) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_booking, container, false);
        this.mainTitle = (TextView) rootView.findViewById(R.id.mainTitle);
        this.listBookings = (ListView) rootView.findViewById(R.id.listBookings);
        this.bookingAlertLayout = (LinearLayout) rootView.findViewById(R.id.booking_alert_layout);
        this.bookingAlertText = (TextView) rootView.findViewById(R.id.booking_alert_text);
        this.bookingAlertArrow = (ImageView) rootView.findViewById(R.id.booking_alert_arrow);

        headerView = inflater.inflate(R.layout.fragment_booking_header, null);
        spacerView = inflater.inflate(R.layout.fragment_spacer, null);

        btnCall = (LinearLayout) headerView.findViewById(R.id.btnCall);
        btnCall.setOnClickListener(this);
        // The call button keeps its listener but is disabled without an agency phone, so taps
        // never reach onClick.
        btnCall.setEnabled(!UtilsText.isEmpty(mBooking.agency.phone));

        btnCancel = (LinearLayout) headerView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnChange = (LinearLayout) headerView.findViewById(R.id.btnChange);
        btnChange.setOnClickListener(this);

        btnCancelText = (TextView) headerView.findViewById(R.id.btnCancelText);
        btnChangeText = (TextView) headerView.findViewById(R.id.btnChangeText);

        btnChangeIcon = (ImageView) headerView.findViewById(R.id.btnChangeIcon);
    }

    /**
     * mBooking.cancel picks the path: confirm and cancel, or explain that cancelling is not
     * possible and offer to call the agency.
     */
    private void cancel() {
        if (mBooking.cancel) {
            UtilsApp.buildAlertDialog(getActivity(),
                    getString(R.string.trip_cancel_title),
                    getString(R.string.trip_cancel_message)
            )
                    .setNegativeButton(that.getString(R.string.alert_no), new CancelDialogClickListener())
                    .setPositiveButton(that.getString(R.string.alert_yes), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When the hotel segment found by getSegmentByType is cancellable and
                            // must show its policy, the policy is fetched first and deletion waits
                            // for the user to accept it; with no such segment the booking is
                            // deleted straight away.
                            Segment hotelSegment = mBooking.getSegmentByType(SegmentTypes.Hotel, 0);
                            if (hotelSegment != null && hotelSegment.cancel && hotelSegment.mustShowCancellationPolicy) {
                                getHotelCancelPolicy(mBooking.id, hotelSegment.id);
                            } else {
                                cancelBooking();
                            }
                        }
                    })
                    .show();
        } else {
            UtilsApp.buildAlertDialog(getActivity(),
                    getString(R.string.trip_cancel_title),
                    getString(R.string.alert_unable_cancel_message)
            )
                    .setNegativeButton(that.getString(R.string.alert_close), new CancelDialogClickListener())
                    .setPositiveButton(that.getString(R.string.alert_call_travel_expert), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UtilsApp.makePhoneCall(that, mBooking.agency.phone);
                        }
                    })
                    .show();
        }
    }

    /**
     * Sends the delete call; the booking id and the cancelled message go to the PutListener as
     * extras.
     */
    private void cancelBooking() {
        Bundle extras = new Bundle();
        extras.putInt("booking_id", mBooking.id);
        extras.putString("message", that.getString(R.string.trip_cancelled_message));

        showProgress(true);
        PutListener listener = new PutListener(that, Action.ACTION_CANCEL_BOOKING, true, extras);
        Disposable disposable = Observable.just(true)
                .flatMap(it -> ApiClient.getApiService().deleteBooking(mBooking.id))
                .compose(ApiClient.mySchedulers())
                .subscribe(response -> listener.onRequestSuccess(response),
                        throwable -> listener.onRequestFailure(throwable));
        addDisposable(disposable);
    }

    /**
     * The response goes to GetHotelCancelPolicyRequestListener, which shows the policy and can
     * then call cancelBooking.
     */
    private void getHotelCancelPolicy(int bookingId, int segmentId) {
        showProgress(true);
        GetHotelCancelPolicyRequestListener listener = new GetHotelCancelPolicyRequestListener();
        Disposable disposable = Observable.just(true)
                .flatMap(it -> ApiClient.getApiService().getHotelCancellationPolicy(bookingId, segmentId))
                .compose(ApiClient.mySchedulers())
                .subscribe(response -> listener.onRequestSuccess(response),
                        throwable -> listener.onRequestFailure(throwable));
        addDisposable(disposable);
    }

    /**
     * Both paths clear the progress indicator; failures are logged and passed to
     * processErrorResponse.
     */
    final class GetHotelCancelPolicyRequestListener {
        public void onRequestFailure(Throwable e) {
            showProgress(false);
            Log.e(getClass().getName(), " onRequestFailure");
            UtilsApp.processErrorResponse(getActivity(), e);
        }

        public void onRequestSuccess(CancellationPolicyResponse data) {
            // Each policy's lines end in a newline and each policy in an extra blank line:
            // policies with lines [a, b] and [c] give "a\nb\n\nc\n\n".
            StringBuilder message = new StringBuilder();
            for (CancellationPolicy policy : data.cancellationPolicy) {
                for (String line : policy.lines) {
                    message.append(line + "\n");
                }
                message.append("\n");
            }

            cancelPolicyDialog.setMessage(message.toString());
            // The listener is set again on each lookup; only the positive button deletes, any
            // other button leaves the booking as it is.
            cancelPolicyDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        BookingFragment.this.cancelBooking();
                    }
                }
            });
            cancelPolicyDialog.show();
            showProgress(false);
        }
    }
}
