/*
 * Lets the user replace flights on segments of an existing booking. The fragment arguments become
 * a search request, and each returned segment is listed as flight rows under a header. Picking a
 * fare for every segment triggers a validation request, whose response supplies session, fees and
 * policy details and reveals the confirm button. Confirming checks fare-rule and policy-reason
 * requirements, shows a cost summary dialog and posts the booking. Per-segment state lives in six
 * parallel lists indexed by the segment's position in the search response; populateSegmentView
 * extends them together and the click handlers read and reset them. Network calls run through Rx
 * chains registered with addDisposable.
 */
package com.melmevik.Serko.fragments.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dranelor.sdk.RHScoreDisplayType;
import com.dranelor.sdk.DranelorScoreView;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.DetailsActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.adapters.AirFareAdapter;
import com.melmevik.Serko.adapters.BreakPolicyReasonsAdapter;
import com.melmevik.Serko.api.AirAvailabilityFlight;
import com.melmevik.Serko.api.AirAvailabilityFlightLeg;
import com.melmevik.Serko.api.AirAvailabilitySegment;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.BreakPolicyReason;
import com.melmevik.Serko.api.FareBand;
import com.melmevik.Serko.api.FlightFare;
import com.melmevik.Serko.api.FlightLeg;
import com.melmevik.Serko.api.IdName;
import com.melmevik.Serko.api.QBHappyRating;
import com.melmevik.Serko.api.Rating;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentCar;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.SegmentTransfer;
import com.melmevik.Serko.api.ValidateFlightFare;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.requests.AirChangeBookReqObj;
import com.melmevik.Serko.api.requests.AirChangeSearchReqObj;
import com.melmevik.Serko.api.requests.AirChangeSearchSegmentReqObj;
import com.melmevik.Serko.api.requests.AirChangeValidateReqObj;
import com.melmevik.Serko.api.responses.AirChangeBookResponse;
import com.melmevik.Serko.api.responses.AirChangeSearchResponse;
import com.melmevik.Serko.api.responses.AirChangeValidateResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.FareRulesRequestListener;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.widget.SegmentScrollView;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Also serves as the click listener for the confirm, response and per-row inclusions buttons,
 * dispatching on the view id in onClick.
 */
public class AirChangeResultFragment extends BaseFragment implements View.OnClickListener {
    protected Animation slideup;
    private Button btnUpgrades, btnInclusions;
    private Button btnConfirm, btnResponse;
    private LinearLayout breaksPolicyLayout, flightsList;
    private LinearLayout resultsLayout;
    private TextView resultsTitle;
    private EditText breakPolicyComment;
    private TextView breakPolicyBecause;
    private SegmentScrollView mSegmentScrollView;
    private FrameLayout segmentTopLayout;
    /**
     * Static reference to the hosting activity, assigned in onCreate and used as the context for
     * dialogs, strings, toasts and intents throughout the fragment and its listeners.
     */
    public static Activity that;
    /**
     * One sticky header per segment, added to segmentTopLayout; entry i is positioned against
     * entry i of airChangeLayoutList when scrolling.
     */
    private List<LinearLayout> airChangeLayoutStickies;
    /**
     * One row container per segment, in search-response order; the loops treat flight row k as
     * child k+1 and never hide or show child 0.
     */
    private List<LinearLayout> airChangeLayoutList;
    /**
     * First set from the search response, then replaced by each validation response; it is sent
     * with the fare-rule, validate and book requests.
     */
    private int sessionId;
    /**
     * True once the segment at that index has a chosen fare, or when it has only one flight and
     * one fare; validation is sent only when every entry is true.
     */
    private List<Boolean> readyForValidation;
    /**
     * Per segment, true after its inclusions button was tapped or when it had a single flight and
     * fare; deselecting a row clears it, and hasViewedAllFareRules reads it.
     */
    private List<Boolean> viewedFareRules;
    /**
     * Built in the confirm branch and read later by the dialog's positive button, so it carries
     * the reason and ids as they were when confirm was tapped.
     */
    AirChangeBookReqObj airChangeBookReqObj;
    /**
     * Row view currently chosen in each segment, or null; used to show or hide the buttons layout
     * on chosen rows.
     */
    private List<View> selectedAirItems;
    /**
     * Fare choice per segment that goes into the validate request; null entries are dropped from
     * the copy that is sent.
     */
    private List<ValidateFlightFare> validateFlightFares;
    /**
     * Filled from the validation response; totalFareIncrease is the sum of the other three, and
     * all four feed the confirmation message.
     */
    private BigDecimal totalFareIncrease, fareIncrease, airlineFee, agencyFee;
    private AirChangeSearchReqObj airChangeSearchReqObj;
    /**
     * Set from the validation response; when true, confirming requires every segment's fare rules
     * to have been viewed.
     */
    private boolean isMustAcceptFareRules;
    /**
     * True when the validation response carried a breaksPolicy block; a response reason must then
     * be chosen before booking.
     */
    private boolean isBreaksPolicy;
    /**
     * Choices for the response button, taken from the validation response; the button does nothing
     * while this is null.
     */
    private List<IdName> breakPolicyReasons;
    /**
     * Id of the chosen policy reason; -1 means none has been chosen and blocks confirming a change
     * that breaks policy.
     */
    private int breakPolicyCommentId = -1;
    /**
     * Read from the arguments in onCreate, then overwritten by each validation response before the
     * book request uses it.
     */
    private int bookingId;
    /**
     * Display density used to turn the 50 dp score view width into pixels, e.g. density 2.0 gives
     * 100 px.
     */
    private float density;
    /**
     * Kept on the fragment instance, so onCreateView inflates the layout and runs the search only
     * while this is still null.
     */
    private ViewGroup rootView;

    protected Bundle mBundleData;

    /**
     * Obligatory empty constructor
     */
    public AirChangeResultFragment() {

    }

    /**
     * Builds the search request from three argument lists (segment_numbers, air_segment_ids,
     * depart_millis) read at the same index, so the other two must be at least as long as
     * segment_numbers. With no arguments it returns early, leaving the request without segments
     * and bookingId at 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentScreen("Air_Change_Result", null);
        // Assigned before density is read, because the resources are reached through this activity
        // reference.
        that = getActivity();
        density = that.getResources().getDisplayMetrics().density;
        airChangeSearchReqObj = new AirChangeSearchReqObj();
        mBundleData = getArguments();


        if (mBundleData == null)
            return;
        bookingId = mBundleData.getInt("booking_id");
        int segmentCount = mBundleData.getIntegerArrayList("segment_numbers").size();
        for (int i = 0; i < segmentCount; i++) {
            AirChangeSearchSegmentReqObj air = new AirChangeSearchSegmentReqObj();
            air.segmentNo = mBundleData.getIntegerArrayList("segment_numbers").get(i);
            air.airSegmentId = mBundleData.getIntegerArrayList("air_segment_ids").get(i);
            air.setDepart(mBundleData.getStringArrayList("depart_millis").get(i));
            airChangeSearchReqObj.segments.add(air);
        }

        airChangeSearchReqObj.bookingId = bookingId;


        slideup = AnimationUtils.loadAnimation(that, R.anim.slide_up);

    }

    /**
     * Only the first call inflates the layout and starts the search; later calls return the same
     * rootView with the results already built. The progress indicator shown here is hidden by
     * FlightSearchRequestListener on either outcome.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitleText(R.string.flight_change_options);

        // returns rootview after inflating xml
        if (rootView == null) {
            uiSetup(inflater, container);
            showProgress(true);
            FlightSearchRequestListener handler = new FlightSearchRequestListener();
            // Observable.just(true).flatMap defers the API call until subscription, so the
            // schedulers from mySchedulers decide where it runs; the subscription is handed to
            // addDisposable.
            addDisposable(Observable.just(true)
                    .flatMap((ignored) -> ApiClient.getApiService().postAirChangeSearch(airChangeSearchReqObj))
                    .compose(ApiClient.mySchedulers())
                    .subscribe(response -> handler.onRequestSuccess(response), throwable -> handler.onRequestFailure(throwable)));
        }

        return rootView;
    }

    /**
     * Runs after onCreateView, so this title replaces the one set there.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitleText(R.string.flight_options);
    }

    /**
     * Handles three buttons by id: inclusions fetches fare rules for one segment's first fare,
     * response opens the policy reason picker, and confirm checks requirements and asks before
     * booking. One dialog builder serves whichever branch needs it.
     */
    @Override
    public void onClick(View v) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(that);

        switch (v.getId()) {
            case R.id.btnInclusions:
                // TAG_FARE_SET holds the segment index; that segment counts as having viewed its
                // rules as soon as the request is made, whatever the response.
                int fareSet = (int) v.getTag(R.id.TAG_FARE_SET);
                viewedFareRules.set(fareSet, true);

                FareRulesRequestListener handler = new FareRulesRequestListener(that, that.getString(R.string.flight_change_inclusions), Action.ACTION_GET_FARE_RULES);
                // The rules request uses the current bookingId and sessionId, which validation may
                // have replaced, plus the fare id tagged on the button, which is the first fare of
                // the flight's first band.
                addDisposable(Observable.just(true)
                        .flatMap((ignored) -> ApiClient.getApiService().getAirChangeRules(bookingId, sessionId, (int) v.getTag(R.id.TAG_FARE_ID)))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(response -> handler.onRequestSuccess(response), throwable -> handler.onRequestFailure(throwable)));
                break;
            case R.id.btnResponse:
                if (breakPolicyReasons == null)
                    break;


                BreakPolicyReasonsAdapter breakPolicyReasonsAdapter = new BreakPolicyReasonsAdapter(that, breakPolicyReasons);
                alertDialog.setTitle(that.getString(R.string.break_policy_select_response));
                // Choosing a reason stores its id for the book request and shows its name on the
                // button; the confirm branch later compares that button text with the
                // custom-reason string.
                alertDialog.setSingleChoiceItems(breakPolicyReasonsAdapter, 1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        breakPolicyCommentId = breakPolicyReasons.get(position).id;
                        btnResponse.setText(breakPolicyReasons.get(position).name);
                        dialog.dismiss();

                    }
                }).setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener());
                AlertDialog responseDialod = alertDialog.create();
                responseDialod.show();
                break;
            case R.id.btnConfirm:
                // Fare-rules gate: when the validation response requires it, every segment must
                // have its flag set in viewedFareRules, otherwise confirmation stops here with a
                // toast.
                if ((isMustAcceptFareRules) && (!hasViewedAllFareRules())) {
                    Toast.makeText(that, that.getString(R.string.alert_must_read_rules), Toast.LENGTH_SHORT).show();
                    return;
                }

                airChangeBookReqObj = new AirChangeBookReqObj();
                airChangeBookReqObj.bookingId = bookingId;
                airChangeBookReqObj.sessionId = sessionId;
                airChangeBookReqObj.breakPolicyReason = null;
                // A policy-breaking change needs a chosen reason and, if the button shows the
                // custom reason, a non-blank comment; the comment is sent as typed, without
                // trimming.
                if (isBreaksPolicy) {
                    if (breakPolicyCommentId == -1) {
                        Toast.makeText(that, that.getString(R.string.alert_must_select_response), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (btnResponse.getText().toString().equals(that.getString(R.string.break_policy_some_custom_reason)) && breakPolicyComment.getText().toString().trim().equals("")) {
                        Toast.makeText(that, String.format(that.getString(R.string.break_policy_comment_required), that.getString(R.string.break_policy_some_custom_reason)), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    airChangeBookReqObj.breakPolicyReason = new BreakPolicyReason();
                    airChangeBookReqObj.breakPolicyReason.comment = breakPolicyComment.getText().toString();
                    airChangeBookReqObj.breakPolicyReason.reasonId = breakPolicyCommentId;
                }
                // The message starts with the total increase; a breakdown follows only if some
                // component is non-zero, and only non-zero components are listed. E.g. fare 120,
                // airline 30 and agency 0 give a total line of 150, then two breakdown lines.
                String alertMessage = that.getString(R.string.fare_making_this_change, UtilsApp.getCostString(totalFareIncrease)) + "\n";

                if (((agencyFee.signum() != 0) || (airlineFee.signum() != 0) || (fareIncrease.signum() != 0))) {
                    alertMessage += "\n" + that.getString(R.string.fare_this_is_made_up_as_follows) + "\n";
                    if (fareIncrease.signum() != 0)
                        alertMessage += that.getString(R.string.fare_increase, UtilsApp.getCostString(fareIncrease)) + "\n";
                    if (airlineFee.signum() != 0)
                        alertMessage += that.getString(R.string.fare_airline_fees, UtilsApp.getCostString(airlineFee)) + "\n";
                    if (agencyFee.signum() != 0)
                        alertMessage += that.getString(R.string.fare_agency_fees, UtilsApp.getCostString(agencyFee)) + "\n";
                }

                // Looks up the booking to warn about its other segments; a hotel or car segment
                // takes precedence over a transfer, so at most one of the two notes is added, and
                // none when the booking is not found.
                Booking bk = AppApplication.getBookings(false).getBookingById(true, bookingId);
                if (bk != null) {
                    boolean hasCarOrHotelSegment = false, hasTransferSegment = false;
                    for (Segment seg : bk.segments) {
                        if (seg instanceof SegmentHotel || seg instanceof SegmentCar) {
                            hasCarOrHotelSegment = true;
                        } else if (seg instanceof SegmentTransfer) {
                            hasTransferSegment = true;
                        }
                    }
                    if (hasCarOrHotelSegment)
                        alertMessage += "\n" + that.getString(R.string.fare_change_hotel_car_or_transfer);
                    else if (hasTransferSegment) {
                        alertMessage += "\n" + that.getString(R.string.fare_change_transfer);
                    }
                }

                // The closing question asks the user to accept the rules only when they are
                // required; by this point a required set has already been checked as viewed.
                if ((isMustAcceptFareRules) && (hasViewedAllFareRules()))
                    alertMessage += "\n" + that.getString(R.string.fare_do_you_accept_rules);
                else
                    alertMessage += "\n" + that.getString(R.string.fare_do_you_want_to_proceed);

                alertDialog.setTitle(that.getString(R.string.alert_confirm_flight_change));
                // The book request is posted only from the positive button, with the progress
                // indicator shown before it starts.
                alertDialog.setMessage(alertMessage).setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener()).setPositiveButton(that.getString(R.string.alert_change_flight_2), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        showProgress(true);
                        FlightBookRequestListener handler = new FlightBookRequestListener();
                        Disposable disposable = Observable.just(true)
                                .flatMap((ignored) -> ApiClient.getApiService().postAirChangeBook(airChangeBookReqObj))
                                .compose(ApiClient.mySchedulers())
                                .subscribe(response -> handler.onRequestSuccess(response), throwable -> handler.onRequestFailure(throwable));
                        addDisposable(disposable);
                    }
                });
                AlertDialog confirmDialod = alertDialog.create();
                confirmDialod.show();
                break;
        }


    }

    /**
     * Replaces all six per-segment lists, sized to the response's segment count, and stores the
     * search session. It then appends one row block per segment in response order;
     * populateSegmentView grows the lists so that segment i's state sits at index i.
     */
    private void populateContentView(AirChangeSearchResponse searchResponse) {

        final LayoutInflater inflater = (LayoutInflater) that.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sessionId = searchResponse.sessionId;
        int segmentCount = searchResponse.segments.size();
        airChangeLayoutStickies = new ArrayList<LinearLayout>(segmentCount);
        airChangeLayoutList = new ArrayList<LinearLayout>(segmentCount);
        readyForValidation = new ArrayList<Boolean>(segmentCount);
        validateFlightFares = new ArrayList<ValidateFlightFare>(segmentCount);
        selectedAirItems = new ArrayList<View>(segmentCount);
        viewedFareRules = new ArrayList<Boolean>(segmentCount);
        for (AirAvailabilitySegment segment : searchResponse.segments) {
            View airSegmentResult = populateSegmentView(segment, inflater);
            flightsList.addView(airSegmentResult);
        }
    }

    /**
     * Builds one segment's header and flight rows and appends one entry to each per-segment list.
     * resultSetArrayPos equals this segment's index because airChangeLayoutList only gets its
     * entry at the end. Segments with one flight and one fare are preselected and locked. In other
     * segments a tap opens a fare picker, and tapping the chosen row again deselects it.
     */
    private View populateSegmentView(final AirAvailabilitySegment segment, final LayoutInflater inflater) {
        LinearLayout airSticky_top = (LinearLayout) inflater.inflate(R.layout.fragment_air_sticky_top, this.rootView, false);

        LinearLayout flatView = (LinearLayout) inflater.inflate(R.layout.fragment_air_change_list, this.rootView, false);
        int resultSetArrayPos = airChangeLayoutList.size();
        TextView tv = (TextView) airSticky_top.findViewById(R.id.mainTitle);
        String resMain = that.getString(R.string.flight_from_to, segment.departAirport.name, segment.arriveAirport.name).toUpperCase();
        tv.setText(resMain);
        segmentTopLayout.addView(airSticky_top);
        airChangeLayoutStickies.add(airSticky_top);
        // Placeholder entries for this segment: not ready, no fare, no selected row, rules not
        // viewed.
        readyForValidation.add(false);
        validateFlightFares.add(null);
        selectedAirItems.add(null);
        viewedFareRules.add(false);
        int resultItemArrayPos = 0;

        for (final AirAvailabilityFlight flight : segment.flights) {

            View airResult = inflater.inflate(R.layout.fragment_air_change_item, this.rootView, false);
            // Departure comes from the first leg and arrival from the last, so a multi-leg flight
            // shows its overall span.
            DateTime departTime = new DateTime(flight.legs.get(0).depart.getLocal());
            DateTime arriveTime = new DateTime(flight.legs.get(flight.legs.size() - 1).arrive.getLocal());

            ViewHolder holder = new ViewHolder();

            holder.topIcon = (ImageView) airResult.findViewById(R.id.topIcon);
            holder.bottomIcon = (ImageView) airResult.findViewById(R.id.bottomIcon);
            holder.departTime = (TextView) airResult.findViewById(R.id.departTime);
            holder.departTimeAmPm = (TextView) airResult.findViewById(R.id.departTimeAmPm);
            holder.departDate = (TextView) airResult.findViewById(R.id.departDate);
            holder.arriveTime = (TextView) airResult.findViewById(R.id.arrivalTime);
            holder.arriveTimeAmPm = (TextView) airResult.findViewById(R.id.arrivalTimeAmPm);
            holder.arriveType = (TextView) airResult.findViewById(R.id.arrivalType);
            holder.arriveDate = (TextView) airResult.findViewById(R.id.arrivalDate);
            holder.dranelor = (DranelorScoreView) airResult.findViewById(R.id.dranelor);
            holder.dranelorBlocked = (ImageView) airResult.findViewById(R.id.dranelor_blocked);
            holder.dranelorLayout = (LinearLayout) airResult.findViewById(R.id.dranelorLayout);
            holder.fare = (TextView) airResult.findViewById(R.id.fare);
            holder.currency = (TextView) airResult.findViewById(R.id.currency);
            holder.btnInclusions = (Button) airResult.findViewById(R.id.btnInclusions);

            holder.departTime.setText(UtilsApp.dtfTime.print(departTime));
            holder.departTimeAmPm.setText(UtilsApp.dtfAmPm.print(departTime).toUpperCase());
            holder.departDate.setText(UtilsApp.dtfDateShort.print(departTime).toUpperCase());
            holder.arriveTime.setText(UtilsApp.dtfTime.print(arriveTime));
            holder.arriveTimeAmPm.setText(UtilsApp.dtfAmPm.print(arriveTime).toUpperCase());
            holder.arriveDate.setText(UtilsApp.dtfDateShort.print(arriveTime).toUpperCase());
            holder.currency.setText(AppApplication.getProfile().currency.code);
            //handle draneLor
            if (UtilsApp.featureActionable(null, AppApplication.features.myTrips.flightDetails.draneLor)) {
                //set view size according to resolution
                holder.dranelor.setLayoutParams(new LinearLayout.LayoutParams(Math.round(50 * density), LinearLayout.LayoutParams.WRAP_CONTENT));
                // Score setup runs only when the feature check passes. The score layout is made
                // INVISIBLE rather than GONE when the first fare of the first band has no rating,
                // so it keeps its space in the row.
                holder.dranelor.setDisplayType(RHScoreDisplayType.EMOTICON);
                holder.dranelor.setFontSize(27);
                // The rating is read from the first fare of the first band; any missing link in
                // that chain hides the score.
                if ((flight.fareBands == null) || (flight.fareBands.size() == 0) || (flight.fareBands.get(0).fares == null) || (flight.fareBands.get(0).fares.size() == 0) || (flight.fareBands.get(0).fares.get(0).rating == null)) {
                    holder.dranelorLayout.setVisibility(View.INVISIBLE);
                } else {
                    holder.dranelorLayout.setVisibility(View.VISIBLE);
                    //rating
                    holder.dranelor.setScoreValue(flight.fareBands.get(0).fares.get(0).rating.index.value);
                    holder.dranelor.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {


                            AirAvailabilityFlightLeg flightLeg = flight.legs.get(0);
                            Rating rating = flight.fareBands.get(0).fares.get(0).rating;

                            // Without a rating id, the score opens the rating's detail URL in a
                            // web view; with one, the rating is fetched and shown for the first
                            // leg.
                            if (UtilsText.isEmpty(rating.ratingId)) {
                                Intent intent = new Intent(that, WebviewActivity.class);
                                intent.putExtra("url", rating.detailUrl);
                                intent.putExtra("title_text", that.getString(R.string.dranelor_score).toUpperCase());
                                intent.putExtra("ga", "Dranelor_Score");
                                intent.putExtra("override_url_loading", true);
                                that.startActivity(intent);

                            } else {
                                requestGetFlightRating(rating.ratingId, FlightLeg.valueOf(flightLeg));
                            }
                        }
                    });

                }
            } else {
                //hide dranelor and show the lock instead
                holder.dranelor.setVisibility(View.GONE);
                holder.dranelorBlocked.setVisibility(View.VISIBLE);
                // Tapping the lock repeats the feature check with the activity passed in, where
                // the display check above passes null.
                holder.dranelorBlocked.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UtilsApp.featureActionable(that, AppApplication.features.myTrips.flightDetails.draneLor);
                    }
                });

            }

            // The fare shown on the row and used for inclusions is the first fare of the first
            // band; its cost difference is looked up through the segment.
            int lowestFareId = flight.fareBands.get(0).fares.get(0).fareId;
            holder.btnInclusions.setTag(R.id.TAG_FARE_ID, lowestFareId);
            holder.btnInclusions.setTag(R.id.TAG_FARE_SET, resultSetArrayPos);
            holder.btnInclusions.setOnClickListener(this);

            String totalCost = UtilsApp.getCostString(segment.getFare(lowestFareId).costDifference);
            holder.fare.setText(totalCost);


            holder.bottomIcon.setVisibility(View.VISIBLE);
            // The top icon uses the first leg's airline and the bottom icon the last leg's, each
            // loaded only when that URL is present.
            if (flight.legs.get(0).airlineImageUrl != null) {
                Picasso.get().load(UtilsApp.buildImageUrl(flight.legs.get(0).airlineImageUrl)).into(holder.topIcon);
            }
            if (flight.legs.get(flight.legs.size() - 1).airlineImageUrl != null) {
                Picasso.get().load(UtilsApp.buildImageUrl(flight.legs.get(flight.legs.size() - 1).airlineImageUrl)).into(holder.bottomIcon);
            }

            // Stop label: one leg is shown as direct with the second icon hidden; two legs name
            // the connecting airport, taken as the second leg's departure; more legs show legs
            // minus one, e.g. 3 legs give 2 stops.
            if (flight.legs.size() == 1) {
                holder.arriveType.setText(that.getString(R.string.flight_direct).toUpperCase());
                holder.bottomIcon.setVisibility(View.GONE);
            } else if (flight.legs.size() == 2) {
                holder.arriveType.setText(String.format(that.getString(R.string.flight_via), flight.legs.get(flight.legs.size() - 1).departAirport.code));
                holder.arriveType.setTextColor(getResources().getColor(R.color.text_link_change));
            } else {
                holder.arriveType.setText(String.format(that.getString(R.string.flight_stops).toUpperCase(), "" + (flight.legs.size() - 1)));
                holder.arriveType.setTextColor(getResources().getColor(R.color.text_link_change));
            }


            flatView.addView(airResult);
            // Final copies let the click handlers below reach this segment's list slots and this
            // row's position.
            final int resultSetArrayPos2 = resultSetArrayPos;
            final int resultItemArrayPos2 = resultItemArrayPos;
            // A segment with one flight and one fare is marked ready with that fare and its rules
            // counted as viewed, so it never holds back validation or confirmation; tapping it
            // only shows a not-changeable notice.
            if ((segment.flights.size() == 1) && (segment.fares.size() == 1)) {
                readyForValidation.set(resultSetArrayPos2, true);
                final ValidateFlightFare flightFare = new ValidateFlightFare();
                flightFare.segmentNo = segment.segmentNo;
                flightFare.fareId = lowestFareId;
                flightFare.flightId = flight.id;
                flightFare.includeUpgradeOptions = false;
                validateFlightFares.set(resultSetArrayPos2, flightFare);
                viewedFareRules.set(resultSetArrayPos2, true);
                airResult.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final AlertDialog notChangableDialog = UtilsApp.notificationDialog(that, getString(R.string.alert_info), getString(R.string.flight_change_not_changable), getString(R.string.alert_ok));
                        notChangableDialog.show();
                    }
                });
            } else {
                airResult.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A row counts as the current selection when its score layout is GONE,
                        // which the fare picker sets on the chosen row.
                        LinearLayout draneLorLayout = v.findViewById(R.id.dranelorLayout);
                        if (draneLorLayout.getVisibility() == View.GONE) {
                            if (flight.fareBands.get(0).fares.get(0).rating == null) {
                                draneLorLayout.setVisibility(View.INVISIBLE);
                            } else {
                                draneLorLayout.setVisibility(View.VISIBLE);
                            }
                            v.findViewById(R.id.policy_image).setVisibility(View.GONE);
                            // Deselecting clears this segment's readiness, fare and rules flag,
                            // restores the first-fare price, and below makes every row of the
                            // segment visible again.
                            readyForValidation.set(resultSetArrayPos2, false);
                            validateFlightFares.set(resultSetArrayPos2, null);
                            viewedFareRules.set(resultSetArrayPos2, false);
                            int lowestFareId = flight.fareBands.get(0).fares.get(0).fareId;
                            String totalCost = UtilsApp.getCostString(segment.getFare(lowestFareId).costDifference);
                            TextView tvFare = v.findViewById(R.id.fare);
                            tvFare.setText(totalCost);
                            resultsTitle.setVisibility(View.VISIBLE);
                            // Buttons layouts shown by the last validation are hidden on every
                            // segment's selected row, not only this one. The confirm button and
                            // policy block also disappear until a new validation succeeds.
                            for (View item : selectedAirItems) {
                                if (item != null) {
                                    item.findViewById(R.id.btnUpgrades).setVisibility(View.VISIBLE);
                                    item.findViewById(R.id.buttonsLayout).setVisibility(View.GONE);
                                }
                            }
                            selectedAirItems.set(resultSetArrayPos2, null);
                            breaksPolicyLayout.setVisibility(View.GONE);
                            btnConfirm.setVisibility(View.GONE);
                            int childCount = airChangeLayoutList.get(resultSetArrayPos2).getChildCount();
                            for (int i = 1; i < childCount; i++) {
                                airChangeLayoutList.get(resultSetArrayPos2).getChildAt(i).setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                        // On an unselected row, a fare picker opens with nothing preselected,
                        // built from the segment and all of this flight's fare bands.
                        AirFareAdapter airFarePicker = new AirFareAdapter(that, segment, flight.fareBands);
                        AlertDialog.Builder alertFare = new AlertDialog.Builder(that);
                        alertFare.setTitle(that.getString(R.string.alert_select_fare)).setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener()).setSingleChoiceItems(airFarePicker, -1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                int fareId;


                                // The picked position indexes all fares of all bands joined in
                                // band order, e.g. bands with 2 and 3 fares and position 3 select
                                // the second fare of the second band.
                                List<FlightFare> fares = new ArrayList<FlightFare>();
                                for (FareBand fareBand : flight.fareBands)
                                    fares.addAll(fareBand.fares);

                                fareId = fares.get(position).fareId;
                                // Upgradable fares ask validation to include upgrade options.
                                boolean isUpgrade = segment.getFare(fareId).upgradable;
                                String clazzName = segment.getFare(fareId).clazz.name;
                                BigDecimal averageSelectedFare = segment.getFare(fareId).costDifference;
                                final String sticktext = that.getString(R.string.flight_from_to, segment.departAirport.code, segment.arriveAirport.code).toUpperCase() + " - " + clazzName.toUpperCase();
                                final ValidateFlightFare flightFare = new ValidateFlightFare();

                                flightFare.segmentNo = segment.segmentNo;
                                flightFare.fareId = fareId;
                                flightFare.flightId = flight.id;
                                flightFare.includeUpgradeOptions = isUpgrade;
                                validateFlightFares.set(resultSetArrayPos2, flightFare);
                                // Only this row, child resultItemArrayPos2 + 1, stays visible: it
                                // hides its score, shows an in-policy or break-policy icon with
                                // the chosen fare's cost, and marks the segment ready. All other
                                // rows of the segment are hidden.
                                int childCount = airChangeLayoutList.get(resultSetArrayPos2).getChildCount();
                                for (int i = 1; i < childCount; i++) {
                                    if (i == (resultItemArrayPos2 + 1)) {
                                        View selectedItem = airChangeLayoutList.get(resultSetArrayPos2).getChildAt(i);
                                        selectedAirItems.set(resultSetArrayPos2, selectedItem);
                                        selectedItem.findViewById(R.id.dranelorLayout).setVisibility(View.GONE);
                                        selectedItem.findViewById(R.id.policy_image).setVisibility(View.VISIBLE);
                                        TextView tvFare = selectedItem.findViewById(R.id.fare);
                                        tvFare.setText(UtilsApp.getCostString(averageSelectedFare));
                                        if (segment.getFare(fares.get(position).fareId).breaksPolicy)
                                            ((ImageView) selectedItem.findViewById(R.id.policy_image)).setImageResource(R.drawable.airfare_break_policy);
                                        else
                                            ((ImageView) selectedItem.findViewById(R.id.policy_image)).setImageResource(R.drawable.airfare_in_policy);
                                        readyForValidation.set(resultSetArrayPos2, true);
                                    } else {
                                        airChangeLayoutList.get(resultSetArrayPos2).getChildAt(i).setVisibility(View.GONE);
                                    }
                                }

                                dialog.dismiss();

                                // Validation waits until every segment is ready, so in a
                                // two-segment change the first pick returns here.
                                for (Boolean preq : readyForValidation) {
                                    if (!preq)
                                        return;
                                }

                                AirChangeValidateReqObj airChangeValidateReqObj = new AirChangeValidateReqObj();
                                airChangeValidateReqObj.bookingId = bookingId;
                                airChangeValidateReqObj.sessionId = sessionId;
                                // A copy without null entries is sent, leaving the per-segment
                                // list with all of its slots in place.
                                List<ValidateFlightFare> _validateFlightFares = new ArrayList<>();
                                _validateFlightFares.addAll(validateFlightFares);
                                _validateFlightFares.removeAll(Collections.singleton(null));
                                airChangeValidateReqObj.fares = _validateFlightFares;
                                showProgress(true);
                                // The listener receives this flight and a code-based route and
                                // class title.
                                FlightValidateRequestListener handler = new FlightValidateRequestListener(flight, sticktext);
                                Disposable disposable = Observable.just(true)
                                        .flatMap((ignored) -> ApiClient.getApiService().postAirChangeValidate(airChangeValidateReqObj))
                                        .compose(ApiClient.mySchedulers())
                                        .subscribe(response -> handler.onRequestSuccess(response), throwable -> handler.onRequestFailure(throwable));
                                addDisposable(disposable);
                            }
                        });

                        AlertDialog alertDialog = alertFare.create();
                        alertDialog.show();


                    }
                });
            }
            resultItemArrayPos++;
        }
        airChangeLayoutList.add(flatView);
        return flatView;
    }

    /**
     * True only when every segment's entry is true; with no segments it returns true.
     */
    private boolean hasViewedAllFareRules() {
        for (boolean item : viewedFareRules) {
            if (item != true)
                return false;
        }

        return true;
    }

    /**
     * Groups one row's views while the row is filled in; a new holder is made for each row and is
     * not attached to the view.
     */
    static class ViewHolder {
        private TextView departTime;
        private TextView departTimeAmPm;
        private TextView departDate;
        private TextView arriveTime;
        private TextView arriveTimeAmPm;
        private TextView arriveType;
        private TextView arriveDate;
        private DranelorScoreView dranelor;
        private ImageView dranelorBlocked;
        private LinearLayout dranelorLayout;
        private TextView fare;
        private TextView currency;
        private Button btnUpgrades, btnInclusions;
        private ImageView topIcon, bottomIcon;
    }


    /**
     * Handles the search result. A non-empty segment list fills the screen, while a missing or
     * empty one pops this fragment off the back stack and shows a no-flights notice unless the
     * activity is finishing.
     */
    private class FlightSearchRequestListener {

        public void onRequestSuccess(AirChangeSearchResponse searchResponse) {
            showProgress(false);
            if (searchResponse != null && searchResponse.segments != null && searchResponse.segments.size() > 0) {
                populateContentView(searchResponse);
                UtilsApp.trackGAEvent("User_Action", "Flight_Change_Search", "");
            } else {
                popBackStack();
                final AlertDialog notChangableDialog = UtilsApp.notificationDialog(that, "", that.getString(R.string.alert_no_available_flights), "");
                if (!that.isFinishing()) {
                    notChangableDialog.show();
                }

            }
        }

        /**
         * Errors hide progress, are reported through processErrorResponse and leave this screen.
         */
        public void onRequestFailure(Throwable error) {
            Log.e(getClass().getName(), " onRequestFailure");
            showProgress(false);
            UtilsApp.processErrorResponse(that, error);
            popBackStack();
        }
    }

    /**
     * After a successful booking, the cached bookings and concierge cards are cleared before the
     * booking is looked up again. If it holds a hotel or car segment, the details activity opens
     * on the change view for this booking; otherwise the listener moves to the travel activity
     * with a flight-changed message.
     */
    private class FlightBookRequestListener {
        /**
         * Set on success when a hotel or car segment is found, and cleared on failure.
         */
        private boolean hasCarOrHotelSegment;

        public void onRequestSuccess(AirChangeBookResponse bookResponse) {
            CacheUtils.bookings = null;
            CacheUtils.conciergeCardsResponse = null;
            Booking bk = AppApplication.getBookings(false).getBookingById(true, bookingId);
            if (bk != null) {

                for (Segment seg : bk.segments) {
                    if (seg instanceof SegmentHotel || seg instanceof SegmentCar) {
                        hasCarOrHotelSegment = true;
                        break;
                    }

                }
            }
            UtilsApp.trackGAEvent("User_Action", "Flight_Book", "");
            if (hasCarOrHotelSegment) {

                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a details activity already in the task and
                // removes the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("extra_view_id", "view_book_change");
                intent.putExtra("extra_param_1", bookingId);
                startActivity(intent);
                showProgress(false);
            } else {
                mListener.onActivityChange(TravelActivity.class, true, that.getString(R.string.flight_change_flight_been_changed), Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }

        /**
         * A failed booking hides progress and reports the error; selections and the confirm button
         * stay as they were, so confirming again is possible.
         */
        public void onRequestFailure(Throwable error) {
            Log.e(getClass().getName(), " onRequestFailure");
            showProgress(false);
            UtilsApp.processErrorResponse(that, error);
            hasCarOrHotelSegment = false;
        }
    }

    /**
     * Applies a validation result: new session and booking ids, the fee amounts and policy state.
     * It then reveals the buttons on the selected rows and the confirm button.
     */
    private class FlightValidateRequestListener {
        AirAvailabilityFlight itemFlight = null;
        String selectedTitle = "";

        /**
         * Keeps the flight that triggered validation and its title text.
         */
        public FlightValidateRequestListener(AirAvailabilityFlight itemFlight, String selectedTitle) {
            this.itemFlight = itemFlight;
            this.selectedTitle = selectedTitle;
        }

        public void onRequestSuccess(AirChangeValidateResponse validateResponse) {
            showProgress(false);
            sessionId = validateResponse.sessionId;
            bookingId = validateResponse.bookingId;
            isBreaksPolicy = validateResponse.breaksPolicy != null;
            isMustAcceptFareRules = validateResponse.mustAcceptFareRules;
            // Total shown on confirmation, e.g. fare increase 120, agency fee 15 and airline fee
            // 30 give 165.
            totalFareIncrease = validateResponse.fareIncrease.add(validateResponse.agencyFee).add(validateResponse.airlineFee);
            agencyFee = validateResponse.agencyFee;
            airlineFee = validateResponse.airlineFee;
            fareIncrease = validateResponse.fareIncrease;

            for (View item : selectedAirItems) {
                if (item != null) {
                    item.findViewById(R.id.buttonsLayout).setVisibility(View.VISIBLE);
                    // The upgrade button is disabled and hidden on each selected row when no
                    // upgrade options came back.
                    if ((validateResponse.flightUpgradeOptions == null) || (validateResponse.flightUpgradeOptions.size() == 0)) {
                        item.findViewById(R.id.buttonsLayout).findViewById(R.id.btnUpgrades).setEnabled(false);
                        item.findViewById(R.id.buttonsLayout).findViewById(R.id.btnUpgrades).setVisibility(View.GONE);
                    }
                }
            }
            // The policy text is the heading followed by a colon, then one "- " line per entry.
            if (isBreaksPolicy) {
                breaksPolicyLayout.setVisibility(View.VISIBLE);
                breakPolicyReasons = validateResponse.breakPolicyReasons;
                StringBuilder breaksPolicyReasonText = new StringBuilder();
                breaksPolicyReasonText.append(validateResponse.breaksPolicy.heading + ":");
                for (String breakPolicyLine : validateResponse.breaksPolicy.lines) {
                    breaksPolicyReasonText.append("\n- " + breakPolicyLine);
                }
                breakPolicyBecause.setText(breaksPolicyReasonText.toString());


            }
            btnConfirm.setVisibility(View.VISIBLE);
            // resultsTitle is hidden here and shown again when a row is deselected.
            resultsTitle.setVisibility(View.GONE);
            UtilsApp.trackGAEvent("User_Action", "Flight_Validate", "");
        }

        /**
         * After a failed validation the chosen row stays selected; tapping it deselects it, so a
         * fare can be picked and validated again.
         */
        public void onRequestFailure(Throwable error) {
            Log.e(getClass().getName(), " onRequestFailure");
            showProgress(false);
            UtilsApp.processErrorResponse(that, error);
        }
    }

    /**
     * Inflates the layout, caches its views and wires the sticky headers. On scroll and after each
     * layout pass, header i moves to the larger of its list's top and the scroll offset. E.g. with
     * a list top of 400, a scroll of 250 leaves it at 400 and a scroll of 600 moves it to 600.
     */
    private void uiSetup(LayoutInflater inflater, ViewGroup container) {
        //setup views
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_air_change, container, false);
        resultsTitle = (TextView) rootView.findViewById(R.id.resultsTitle);
        btnConfirm = (Button) rootView.findViewById(R.id.btnConfirm);
        btnResponse = (Button) rootView.findViewById(R.id.btnResponse);
        flightsList = (LinearLayout) rootView.findViewById(R.id.flights_list);
        resultsLayout = (LinearLayout) rootView.findViewById(R.id.resultsLayout);
        segmentTopLayout = (FrameLayout) rootView.findViewById(R.id.segment_top_layout);
        breaksPolicyLayout = (LinearLayout) rootView.findViewById(R.id.breaksPolicyLayout);
        breakPolicyBecause = (TextView) rootView.findViewById(R.id.breakPolicyBecause);
        breakPolicyComment = (EditText) rootView.findViewById(R.id.breakPolicyComment);


        mSegmentScrollView = (SegmentScrollView) rootView.findViewById(R.id.segmentScrollView);


        mSegmentScrollView.setCallbacks(new SegmentScrollView.Callbacks() {

            @Override
            public void onScrollChanged(int scrollPosition) {
                // The header lists are null until a search succeeds, so callbacks before then
                // position nothing.
                int viewCount = (airChangeLayoutStickies == null) ? 0 : airChangeLayoutStickies.size();
                for (int i = 0; i < viewCount; i++) {

                    airChangeLayoutStickies.get(i).setTranslationY(Math.max(airChangeLayoutList.get(i).getTop(), scrollPosition));
                }
            }


        });

        // Layout passes also reposition the headers, which covers list tops that change without
        // any scrolling.
        mSegmentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int viewCount = (airChangeLayoutStickies == null) ? 0 : airChangeLayoutStickies.size();
                for (int i = 0; i < viewCount; i++) {

                    airChangeLayoutStickies.get(i).setTranslationY(Math.max(airChangeLayoutList.get(i).getTop(), mSegmentScrollView.getScrollY()));
                }

            }


        });


        //setup listeners
        btnConfirm.setOnClickListener(this);
        btnResponse.setOnClickListener(this);
    }

    /**
     * Fetches a flight rating by id; on success GetFlightRatingListener shows it for the given
     * leg.
     */
    private void requestGetFlightRating(String ratingId, FlightLeg flightLeg) {
        showProgress(true);
        GetFlightRatingListener handler = new GetFlightRatingListener(flightLeg);
        Disposable disposable = Observable.just(true)
                .flatMap((ignored) -> ApiClient.getApiService().getFligthRatings(ratingId))
                .compose(ApiClient.mySchedulers())
                .subscribe(response -> handler.onRequestSuccess(response), throwable -> handler.onRequestFailure(throwable));
        addDisposable(disposable);
    }

    private class GetFlightRatingListener {

        private FlightLeg flightLeg;

        public GetFlightRatingListener(FlightLeg flightLeg) {
            this.flightLeg = flightLeg;
        }

        /**
         * Hides progress, then replaces this fragment with a DraneLorFragment built from the leg
         * and the rating response.
         */
        public void onRequestSuccess(QBHappyRating response) {
            showProgress(false);

            DraneLorFragment fragment = DraneLorFragment.newInstance(flightLeg, response);
            replaceFragment(fragment, null, true, true);
        }

        /**
         * Errors go to the four-argument form of processErrorResponse with the current activity.
         */
        public void onRequestFailure(Throwable error) {
            UtilsApp.processErrorResponse(getActivity(), error, true, null);
            Log.e(getClass().getName(), " onRequestFailure");
        }
    }
}
