/*
 * Shows the details of one flight in an air segment of a booking, and handles the actions a
 * traveller can take on it: cancelling, calling the agency, changing departures, picking a seat,
 * online check-in, choosing a loyalty number and opening a flight rating. onCreate reads the
 * booking and ids from the fragment arguments. onCreateView finds the segment and its flight and
 * fills the views that uiSetup inflates and wires. onActivityCreated then reveals the check-in
 * button when the segment supports it. Every click goes through one onClick switch, which reuses
 * the booking, segment and flight fields filled earlier; network calls run as RxJava chains whose
 * disposables are handed to addDisposable.
 */
package com.melmevik.Serko.fragments.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranelor.sdk.RHScoreDisplayType;
import com.dranelor.sdk.DranelorScoreView;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.adapters.ProfileOptionsAdapter;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.FlightLeg;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.QBHappyRating;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.CheckedBaggageTypes;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.clicklisteners.MembershipChangeClickListener;
import com.melmevik.Serko.core.UserOnlineCheckIn;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.dialogs.DateTimeDialogFragment;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PutListener;
import com.melmevik.Serko.widget.SegmentScrollView;
import com.melmevik.Serko.widget.SerkoAlertBuilder;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Implements View.OnClickListener so that the single onClick below serves every clickable view
 * that uiSetup registers with this fragment.
 */
public class AirSegmentFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The placeholder marks where the sticky header sits inside the scrolling content, and
     * mStickyTop is the header that uiSetup translates to follow it.
     */
    private View mPlaceholder;
    /**
     * Screen density read in onCreate, used only to turn the rating view's 50 dp width into
     * pixels.
     */
    private float density;
    private LinearLayout mStickyTop;
    private SegmentScrollView mSegmentScrollView;

    protected LinearLayout contentView;
    protected LinearLayout btnCall, btnCancel, btnChange;
    protected ImageView btnCancelIcon, btnChangeIcon;
    private TextView mainTitleLeft, btnCancelText, btnChangeText;
    protected TextView mainTitle;
    private TextView topTitle, bottomTitle, detailTitle;
    protected ImageView topIcon;
    protected ImageView bottomIcon;
    private TextView topText, bottomText;
    private TextView topTime, topTimeAmPm, bottomTime, bottomTimeAmPm;
    private Animation slideup;
    /**
     * Local departure and arrival times of the shown flight, set in onCreateView and printed as
     * date, time and am/pm for the top and bottom rows.
     */
    protected DateTime dt, dt2;
    private TextView seatNumber, routing, terminal, meal, cabinClass;
    private TextView aircraftType, flyingTime;
    private ImageView baggageImage;
    private TextView baggageBottomText;
    private TextView loyaltyNo;
    private DranelorScoreView dranelor;
    private ImageView dranelorBlocked;
    protected  LinearLayout dranelorLayout;

    /**
     * Set in onCreate to this fragment's own activity, and all the dialog and click handlers below
     * go through it.
     */
    private Activity that;

    /**
     * Holds the fragment arguments; onClick declares a local Bundle of the same name for the seat
     * screen, which hides this field inside that method.
     */
    protected Bundle mBundleData;
    private Flight flight;
    private Booking booking;
    private SegmentAir segment;
    /**
     * The booking's loyalty numbers in list order; it stays null when the booking has none, and is
     * passed as it is to the adapter of the loyalty dialog.
     */
    private String[] membershipNo;
    private ViewGroup rootView;
    private Button btnOnlineCheckin;

    /**
     * All three come from the arguments; flightSequenceNumber is a 1-based position in the
     * segment's flight list.
     */
    private int segmentId, bookingId, flightSequenceNumber;

    /**
     * With no arguments this returns before that, density and slideup are set; booking then stays
     * null, so onCreateView returns without building a view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCurrentScreen("Flight_Detail", null);
        mBundleData = getArguments();

        if (mBundleData == null) return;

        booking = (Booking) mBundleData.getSerializable("booking");
        bookingId = mBundleData.getInt("booking_id");
        segmentId = mBundleData.getInt("segment_id");
        flightSequenceNumber = mBundleData.getInt("flight_sequence_number");

        that = getActivity();
        density = that.getResources().getDisplayMetrics().density;

        slideup = AnimationUtils.loadAnimation(that, R.anim.slide_up);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a non-null booking is searched, so a missing booking and an unknown segment id both
        // end in the null check below.
        if (booking != null) {
            segment = (SegmentAir) booking.getSegmentById(
                    true, segmentId, null);
        }

        // A null view means nothing below runs and no click listener is ever registered, so the
        // rest of this method and every onClick case can rely on booking and segment being
        // non-null.
        if (segment == null) return null;

        // setup ui objects
        uiSetup(inflater, container);

        // start loading data
        flight = this.segment.flights.get(flightSequenceNumber - 1);
        setTitleText(R.string.flight_title);

        dt = new DateTime(flight.depart.getLocal());
        dt2 = new DateTime(flight.arrive.getLocal());

        mainTitle.setText(UtilsText.chkNull(flight.flightNumber));
        mainTitleLeft.setText(UtilsText.chkNull(flight.airline.name).toUpperCase());

        btnChangeIcon.setImageResource(R.drawable.flight_detail_change_flight);
        btnChangeText.setText(that.getString(R.string.btn_change_flight));

        btnCancelText.setText(that.getString(R.string.btn_cancel_trip));

        topTitle.setText(UtilsApp.dtfDate.print(dt));
        bottomTitle.setText(UtilsApp.dtfDate.print(dt2));

        detailTitle.setText(UtilsText.chkNull(flight.vendorLocator).toUpperCase());

        // The same airline logo is loaded into both the departure and the arrival rows; with no
        // image URL both icons keep their layout default.
        if (flight.airlineImageUrl != null) {
            Picasso.get().load(UtilsApp.buildImageUrl(flight.airlineImageUrl)).into(topIcon);
        }
        topText.setText(UtilsText.chkNull(flight.departAirportLocation.name.name).toUpperCase());
        topTime.setText(UtilsApp.dtfTime.print(dt));
        topTimeAmPm.setText(UtilsApp.dtfAmPm.print(dt).toUpperCase());

        if (flight.airlineImageUrl != null) {
            Picasso.get().load(UtilsApp.buildImageUrl(flight.airlineImageUrl)).into(bottomIcon);
        }
        bottomText.setText(UtilsText.chkNull(flight.arriveAirportLocation.name.name).toUpperCase());
        bottomTime.setText(UtilsApp.dtfTime.print(dt2));
        bottomTimeAmPm.setText(UtilsApp.dtfAmPm.print(dt2).toUpperCase());

        // A null seating requirement shows the prompt to select a seat instead of a seat number.
        seatNumber.setText(flight.seatingRequirements == null ? that.getString(R.string.seat_select) : flight.seatingRequirements);
        // Maps the stop count to text: -1 shows not applicable, 0 direct, 1 the single-stop text,
        // and any other count is formatted in, so 2 stops gives the flight_stops string with "2".
        if (flight.stops == -1)
            routing.setText(that.getString(R.string.not_applicable));
        else if (flight.stops == 0)
            routing.setText(that.getString(R.string.flight_direct));
        else if (flight.stops == 1)
            routing.setText(that.getString(R.string.flight_stop));
        else
            routing.setText(String.format(that.getString(R.string.flight_stops), flight.stops + ""));

        terminal.setText(UtilsText.chkNull(flight.departureTerminal));
        meal.setText(flight.mealsServed == null ? that.getString(R.string.not_applicable) : flight.mealsServed);
        // Only the three known baggage values change the icon and text; a null value leaves both
        // views as the layout defines them.
        if (flight.checkedBaggage != null){
            if (flight.checkedBaggage.equals(CheckedBaggageTypes.Yes)){
                baggageImage.setImageResource(R.drawable.suitcase_green_small);
                baggageBottomText.setText(that.getString(R.string.checked_baggage_yes));
            } else if (flight.checkedBaggage.equals(CheckedBaggageTypes.No)){
                baggageImage.setImageResource(R.drawable.suitcase_red_small);
                baggageBottomText.setText(that.getString(R.string.checked_baggage_no));
            } else if (flight.checkedBaggage.equals(CheckedBaggageTypes.Unknown)){
                baggageImage.setImageResource(R.drawable.suitcase_small);
                baggageBottomText.setText(that.getString(R.string.checked_baggage_unknown));
            }
        }

        // Fixes the rating view to 50 dp wide in pixels, e.g. density 2.0 gives Math.round(100.0)
        // = 100 px, with height following content.
        dranelor.setLayoutParams(new LinearLayout.LayoutParams(Math.round((50 * density)), ViewGroup.LayoutParams.WRAP_CONTENT));
        dranelor.setDisplayType(RHScoreDisplayType.EMOTICON);
        dranelor.setFontSize(27);

        // With no rating the whole block is hidden, which also keeps the dranelor_layout click
        // handler from reading a null rating.
        if(segment.rating == null) {
            dranelorLayout.setVisibility(View.GONE);
        } else {
            dranelorLayout.setVisibility(View.VISIBLE);
            // When the feature is not actionable, the score is not set; the score view is hidden
            // and the blocked icon is shown, yet the block stays visible and onClick checks the
            // feature again.
            if(UtilsApp.featureActionable(null, AppApplication.features.myTrips.flightDetails.draneLor)) {
                dranelor.setScoreValue(segment.rating.index.value);
            } else {
                dranelor.setVisibility(View.GONE);
                dranelorBlocked.setVisibility(View.VISIBLE);
            }
        }

        cabinClass.setText(UtilsText.chkNull(flight.clazz.name));

        // Cleared first so the field shows nothing rather than layout text when the flight has no
        // aircraft.
        aircraftType.setText("");
        if (flight.aircraft != null)
            aircraftType.setText(UtilsText.chkNull(flight.aircraft.name));

        // Built by plain concatenation with no padding, e.g. 2 hours and 5 minutes gives "2", the
        // hours label, a space, "5" and the minutes label.
        flyingTime.setText(segment.totalFlyingTime.hours + that.getString(R.string.flight_hrs) + " " + segment.totalFlyingTime.minutes + that.getString(R.string.flight_mins));

        if (booking.frequentFlyerMemberships != null && booking.frequentFlyerMemberships.size() > 0) {
            // Collect the booking's loyalty numbers; show a generic label if there are several
            membershipNo = new String[booking.frequentFlyerMemberships.size()];
            for (int i = 0; i < booking.frequentFlyerMemberships.size(); i++) {
                membershipNo[i] = booking.frequentFlyerMemberships.get(i).number;
            }
            // One membership shows its number; two or more show the generic multiple label instead
            // of any single number.
            loyaltyNo.setText(membershipNo.length > 1 ? that.getString(R.string.loyalty_multiple) : membershipNo[0]);
        }
        // show data
        contentView.startAnimation(slideup);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the check-in button found by uiSetup exists whenever a
        // segment was found.
        super.onActivityCreated(savedInstanceState);
        setOnLineCheckInViews();
    }

    private void setOnLineCheckInViews() {
        // Returns without touching the button when there is no segment, no check-in data or no
        // support, so the button keeps its layout visibility in those cases.
        if (segment == null || segment.onlineCheckin == null || !segment.onlineCheckin.onlineCheckinSupported) return;

        btnOnlineCheckin.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        // When the base activity's tripDataQueue returns true, the click is dropped here before
        // any case runs.
        if ( ( (BaseActivity) that ).tripDataQueue(that, 9999, "AirSegmentFragment OnClick")) {
            return;
        }

        // This local bundle is filled only by the seat selection case; the other cases build their
        // own bundles.
        Bundle mBundleData = new Bundle();
        switch (view.getId()) {
            case R.id.btnCancel:
                // The segment's cancel flag picks between a yes/no confirmation that cancels, and
                // an unable-to-cancel notice whose positive button calls the agency.
                if (segment.cancel) {
                    UtilsApp.buildAlertDialog(getActivity(), getString(R.string.trip_cancel_title),
                            getString(R.string.trip_cancel_message))
                            .setNegativeButton(that.getString(R.string.alert_no), new CancelDialogClickListener())
                            .setPositiveButton(that.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Bundle bundle = new Bundle();
                                    // Passed to PutListener along with the cancel action, so its
                                    // success handling has the booking id, the segment id and the
                                    // message to show.
                                    bundle.putInt("booking_id", booking.id);
                                    bundle.putInt("segment_id", segmentId);
                                    bundle.putString("message", that.getString(R.string.trip_cancelled_message));
                                    showProgress(true);
                                    final PutListener putAirSegmentCancelListener = new PutListener(that, Action.ACTION_CANCEL_LAST_SEGMENT, true, bundle);
                                    // Observable.just(true).flatMap defers the delete request
                                    // until subscription; mySchedulers sets its threads, and the
                                    // result is cast to StatusResponse for the listener, while
                                    // errors go to its failure method.
                                    Disposable disposable = Observable.just(true)
                                            .flatMap(flag -> ApiClient.getApiService().deleteBooking(AirSegmentFragment.this.booking.id))
                                            .compose(ApiClient.mySchedulers())
                                            .subscribe(response -> {
                                                putAirSegmentCancelListener.onRequestSuccess((StatusResponse) response);
                                            }, error -> {
                                                putAirSegmentCancelListener.onRequestFailure(error);
                                            });
                                    // The subscription is handed to addDisposable rather than kept
                                    // here, so the fragment's base class holds it.
                                    addDisposable(disposable);
                                }
                            }).show();
                } else {
                    UtilsApp.buildAlertDialog(getActivity(), getString(R.string.trip_cancel_title),
                            getString(R.string.alert_unable_cancel_message))
                            .setNegativeButton(that.getString(R.string.alert_close), new CancelDialogClickListener())
                            .setPositiveButton(that.getString(R.string.alert_call_travel_expert), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    UtilsApp.makePhoneCall(that, booking.agency.phone);
                                }
                            }).show();
                }
                break;
            case R.id.btnCall:
                // Reachable only when the agency phone is non-empty, because uiSetup registers
                // this listener for btnCall only in that case.
                UtilsApp.makePhoneCall(that, booking.agency.phone);
                break;
            case R.id.btnChange:
                // Needs both the segment's change flag and the changeFlight feature; otherwise an
                // unable-to-change notice with a call-agency button is shown.
                if (segment.change && UtilsApp.featureActionable(that, AppApplication.features.myTrips.flightDetails.changeFlight)) {
                    final SerkoAlertBuilder builder = new SerkoAlertBuilder(that);
                    LayoutInflater inflater = LayoutInflater.from(that);
                    ScrollView scrollView = new ScrollView(that);
                    // Inflated with the scroll view for layout parameters but not attached to it,
                    // so rows can be added before it is placed at the end of the loop.
                    ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.dialog_change_flights, scrollView, false);
                    // go through segments, find all AirSegments
                    // remember segment number and air segment id
                    for (Segment segment : booking.segments) {
                        if (segment instanceof SegmentAir) {
                            final SegmentAir airSegment = (SegmentAir) segment;
                            // Each row shows the departure of its segment's first flight.
                            final DateTime departDt = new DateTime(airSegment.flights.get(0).depart.getLocal());
                            View child = inflater.inflate(R.layout.dialog_change_flights_item, scrollView, false);
                            TextView dialogTitle = (TextView) child.findViewById(R.id.dialogTitle);
                            final TextView dialogDate = (TextView) child.findViewById(R.id.dialogDate);
                            final Calendar returnCalendar = new GregorianCalendar();
                            // A calendar at epoch zero marks a row with no new date; the OK
                            // handler keeps only calendars whose millis are above zero.
                            returnCalendar.setTimeInMillis(0);
                            // The builder's three lists grow together, one entry per air segment,
                            // so index j in each refers to the same row.
                            builder.returnCalendar.add(returnCalendar);
                            builder.segmentNo.add(airSegment.segmentNo);
                            builder.airSegmentId.add(airSegment.id);

                            dialogTitle.setText(that.getString(R.string.flight_change_flight_item) + airSegment.flights.get(0).flightNumber);

                            dialogDate.setText(UtilsApp.dtfDateTime.print(departDt));

                            // Uses that row's own change flag: changeable rows open the date-time
                            // picker, and the others have their date view disabled.
                            if(segment.change) {
                                dialogDate.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Calendar calendar = new GregorianCalendar();
                                        // The picker starts at the row's current departure time
                                        // and is given the row's returnCalendar and date view.
                                        calendar.setTimeInMillis(departDt.getMillis());
                                        DateTimeDialogFragment.newInstance(builder, that, calendar, dialogDate, returnCalendar)
                                                .show(getFragmentManager(), null);
                                    }
                                });
                            } else {
                                dialogDate.setEnabled(false);
                            }

                            parent.addView(child);
                        }
                    }
                    scrollView.addView(parent);
                    builder.setView(scrollView);
                    builder.setTitle(that.getString(R.string.flight_change_flight_departures))
                            .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                            .setPositiveButton(that.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Bundle bundle = new Bundle();
                                    ArrayList<Integer> segmentNo = new ArrayList<>();
                                    ArrayList<Integer> airSegmentId = new ArrayList<>();
                                    ArrayList<String> returnCal = new ArrayList<>();
                                    // Keeps only rows with a picked date, e.g. with three rows
                                    // where only the second was set, each output list holds one
                                    // entry taken from index 1.
                                    for (int j = 0; j < builder.returnCalendar.size(); j++) {
                                        if (builder.returnCalendar.get(j).getTimeInMillis() > 0) {
                                            segmentNo.add(builder.segmentNo.get(j));
                                            airSegmentId.add(builder.airSegmentId.get(j));
                                            // Each picked time is stored as a dtfISO-formatted
                                            // string under the depart_millis key.
                                            returnCal.add(UtilsApp.dtfISO.print(builder.returnCalendar.get(j).getTimeInMillis()));
                                        }
                                    }
                                    // With no date picked, the dialog just closes and no screen is
                                    // opened.
                                    if (segmentNo.size() > 0) {
                                        bundle.putInt("booking_id", bookingId);
                                        bundle.putIntegerArrayList("segment_numbers", segmentNo);
                                        bundle.putIntegerArrayList("air_segment_ids", airSegmentId);
                                        bundle.putStringArrayList("depart_millis", returnCal);
                                        Fragment fragment = new AirChangeResultFragment();
                                        fragment.setArguments(bundle);
                                        replaceFragment(fragment, null, true, true);
                                    }
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    UtilsApp.buildAlertDialog(getActivity(), getString(R.string.transfer_change_booking),
                            getString(R.string.alert_unable_change_message))
                            .setNegativeButton(that.getString(R.string.alert_close), new CancelDialogClickListener())
                            .setPositiveButton(that.getString(R.string.alert_call_travel_expert), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    UtilsApp.makePhoneCall(that, booking.agency.phone);
                                }
                            }).show();
                }
                break;
            case R.id.btnSelectSeat:
                // Since the second clause is reached only when changeSeat is true, this passes
                // only when the profile allows seat changes and the segment allows seat selection;
                // all other cases show the contact-agent notice.
                if (AppApplication.getProfile().changeSeat &&
                        (!AppApplication.getProfile().changeSeat || segment.canSelectSeat)) {
                    // If the changeSeat feature is not actionable, this case does nothing further
                    // here.
                    if (UtilsApp.featureActionable(that, AppApplication.features.myTrips.flightDetails.changeSeat)) {
                        mBundleData.putInt("booking_id", bookingId);
                        mBundleData.putInt("segment_id", segmentId);
                        // The current seating requirement is passed as it is and may be null.
                        mBundleData.putString("selected_seat", flight.seatingRequirements);
                        mBundleData.putBoolean("can_select_seat", segment.canSelectSeat);
                        Fragment fragment = new SeatSelectFragment();
                        fragment.setArguments(mBundleData);
                        replaceFragment(fragment, null, true, true);
                    }
                } else {
                    UtilsApp.notificationDialog(that, that.getString(R.string.alert_info), that.getString(R.string.seat_contact_agent),
                            that.getString(R.string.alert_close)).show();
                }
                break;
            case R.id.btn_online_checkin:
                // Checks check-in support again and uses return rather than break, which ends
                // onClick at once.
                if (segment.onlineCheckin ==null || !segment.onlineCheckin.onlineCheckinSupported) return;

                UserOnlineCheckIn.loadOnlineCheckInPage(that,segment.onlineCheckin,flight);
                break;
            case R.id.btnLoyaltyNumber:
                // Lists the profile's memberships with no item preselected (-1); a pick goes to
                // MembershipChangeClickListener with this booking id and the
                // travel/frequentflyer/booking path.
                List<Membership> memberships = AppApplication.getProfile().frequentFlyerMemberships;
                ProfileOptionsAdapter profileOptionsAdapter = new ProfileOptionsAdapter(that, memberships, Action.ACTION_PROFILE_MEMBERSHIP_SELECT, membershipNo);

                AlertDialog.Builder builderMembership = new AlertDialog.Builder(that);
                builderMembership.setTitle(that.getString(R.string.flight_select_loyalty))
                        .setSingleChoiceItems(profileOptionsAdapter, -1, new MembershipChangeClickListener(that, profileOptionsAdapter, bookingId, "travel/frequentflyer/booking"))
                        .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener());

                AlertDialog alertDialog1 = builderMembership.create();
                alertDialog1.show();
                break;
            // An empty rating id opens the rating's detail URL in WebviewActivity; otherwise the
            // rating is fetched and shown in DraneLorFragment, both only when the draneLor feature
            // is actionable.
            case R.id.dranelor_layout:
                if(UtilsApp.featureActionable(that, AppApplication.features.myTrips.flightDetails.draneLor)) {
                    if (UtilsText.isEmpty(segment.rating.ratingId)) {
                        Intent intent = new Intent(that, WebviewActivity.class);
                        intent.putExtra("url", segment.rating.detailUrl);
                        intent.putExtra("title_text",that.getString(R.string.dranelor_score).toUpperCase());
                        intent.putExtra("ga", "Dranelor_Score");
                        intent.putExtra("override_url_loading", true);

                        that.startActivity(intent);
                    } else {
                        requestGetFlightRating(segment.rating.ratingId,FlightLeg.valueOf(flight));
                    }
                }
                break;
        }
    }

    /**
     * Inflates the flight layout, finds each view into its field, and registers this fragment as
     * the click listener; the layout is not attached to the container, and onCreateView returns
     * rootView.
     */
    private void uiSetup(LayoutInflater inflater, ViewGroup container) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_segment_item_air, container, false);

        mStickyTop = rootView.findViewById(R.id.stickyTop);
        mPlaceholder = rootView.findViewById(R.id.stickyPlaceholder);
        mSegmentScrollView = rootView.findViewById(R.id.segmentScrollView);
        mSegmentScrollView.setCallbacks(new SegmentScrollView.Callbacks() {
            @Override
            public void onScrollChanged(int scrollY) {

                // Keeps the header at the larger of the placeholder top and the scroll offset,
                // e.g. with the placeholder at 300 a scroll of 120 leaves it at 300, and a scroll
                // of 450 pins it at 450, the top of the visible area.
                mStickyTop.setTranslationY(Math.max(mPlaceholder.getTop(), scrollY));
            }
        });

        // Applies the same rule after each layout pass, so the header follows the placeholder when
        // layout moves it without a scroll; the listener is never removed.
        mSegmentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mStickyTop.setTranslationY(Math.max(mPlaceholder.getTop(), mSegmentScrollView.getScrollY()));
            }
        });

        contentView = rootView.findViewById(R.id.contentView);

        btnCall = rootView.findViewById(R.id.btnCall);
        btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnChange = rootView.findViewById(R.id.btnChange);
        btnChange.setOnClickListener(this);

        btnCancelText = rootView.findViewById(R.id.btnCancelText);
        btnChangeText = rootView.findViewById(R.id.btnChangeText);

        btnCancelIcon = rootView.findViewById(R.id.btnCancelIcon);
        btnChangeIcon = rootView.findViewById(R.id.btnChangeIcon);

        mainTitle = rootView.findViewById(R.id.mainTitle);
        topTitle = rootView.findViewById(R.id.topTitle);
        bottomTitle = rootView.findViewById(R.id.bottomTitle);
        detailTitle = rootView.findViewById(R.id.detailTitle);
        mainTitleLeft = rootView.findViewById(R.id.mainTitleLeft);
        topIcon = rootView.findViewById(R.id.topIcon);
        topText = rootView.findViewById(R.id.topText);
        topTime = rootView.findViewById(R.id.topTime);
        topTimeAmPm = rootView.findViewById(R.id.topTimeAmPm);
        bottomIcon = rootView.findViewById(R.id.bottomIcon);
        bottomText = rootView.findViewById(R.id.bottomText);
        bottomTime = rootView.findViewById(R.id.bottomTime);
        bottomTimeAmPm = rootView.findViewById(R.id.bottomTimeAmPm);
        seatNumber = rootView.findViewById(R.id.seatNumber);
        routing = rootView.findViewById(R.id.routing);
        terminal = rootView.findViewById(R.id.terminal);
        meal = rootView.findViewById(R.id.meal);
        cabinClass = rootView.findViewById(R.id.cabinClass);
        dranelor = rootView.findViewById(R.id.dranelor);
        dranelorBlocked = rootView.findViewById(R.id.dranelor_blocked);
        dranelorLayout = rootView.findViewById(R.id.dranelor_layout);
        aircraftType = rootView.findViewById(R.id.aircraftType);
        flyingTime = rootView.findViewById(R.id.flyingTime);
        loyaltyNo = rootView.findViewById(R.id.loyaltyNo);
        LinearLayout btnSeat = rootView.findViewById(R.id.btnSelectSeat);
        LinearLayout btnLoyalty = rootView.findViewById(R.id.btnLoyaltyNumber);
        baggageImage  = rootView.findViewById(R.id.baggage_image);
        baggageBottomText = rootView.findViewById(R.id.baggage_bottom_text);
        btnOnlineCheckin = rootView.findViewById(R.id.btn_online_checkin);

        btnSeat.setOnClickListener(this);
        btnLoyalty.setOnClickListener(this);
        dranelorLayout.setOnClickListener(this);
        // An empty agency phone disables the call button and leaves it without a listener, so the
        // call case in onClick cannot run.
        if (!UtilsText.isEmpty(booking.agency.phone)) {
            btnCall.setOnClickListener(this);
        } else {
            btnCall.setEnabled(false);
        }
        btnOnlineCheckin.setOnClickListener(this);
    }

    /**
     * Shows progress, then fetches the rating through the same deferred Rx pattern as the cancel
     * request; the cast response goes to GetFlightRatingListener, which keeps the flight leg for
     * the next screen.
     */
    private void requestGetFlightRating(final String ratingId, final FlightLeg flightLeg) {
        showProgress(true);

        final GetFlightRatingListener getFlightRatingListener = new GetFlightRatingListener(flightLeg);
        Disposable disposable = Observable.just(true)
                .flatMap(flag -> ApiClient.getApiService().getFligthRatings(ratingId))
                .compose(ApiClient.mySchedulers())
                .subscribe(response -> {
                    getFlightRatingListener.onRequestSuccess((QBHappyRating) response);
                }, error -> {
                    getFlightRatingListener.onRequestFailure(error);
                });
        addDisposable(disposable);
    }

    /**
     * Carries the flight leg from the request to its callbacks, because
     * DraneLorFragment.newInstance needs both the leg and the fetched rating.
     */
    private class GetFlightRatingListener {
        final FlightLeg flightLeg;

        public GetFlightRatingListener(FlightLeg flightLeg) {
            this.flightLeg = flightLeg;
        }

        /**
         * Passes the error to UtilsApp.processErrorResponse with this fragment's activity and logs
         * the failure under the class name.
         */
        public void onRequestFailure(Throwable throwable) {
            UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
            Log.e(getClass().getName(), " onRequestFailure");
        }

        /**
         * Hides progress, then replaces this screen with DraneLorFragment built from the stored
         * leg and the returned rating.
         */
        public void onRequestSuccess(QBHappyRating qbHappyRating) {
            showProgress(false);
            Fragment fragment = DraneLorFragment.newInstance(flightLeg, qbHappyRating);
            replaceFragment(fragment, null, false, true);
        }
    }
}
