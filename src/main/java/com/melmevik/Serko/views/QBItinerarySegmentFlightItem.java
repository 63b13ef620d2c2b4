/*
 * A fragment that shows a summary card for one flight in an itinerary segment. It fills the card
 * from a QBItemFlight: airline, codeshare label, fare, stop type, and departure and arrival times.
 * newInstance puts the flight, the itinerary and segment ids and a shared DataObservable straight
 * into fields. onAttach registers an observer that re-renders through updateFragment on every
 * change, and onDetach removes it. onViewCreated and setData also call updateFragment. Tapping the
 * card opens BookTripFlightDetail. Tapping the score opens a web page, or fetches a rating and
 * opens DraneLorFragment through GetFlightRatingListener.
 */
package com.melmevik.Serko.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dranelor.sdk.RHScoreDisplayType;
import com.dranelor.sdk.DranelorScoreView;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.FlightLeg;
import com.melmevik.Serko.api.QBFlightFare;
import com.melmevik.Serko.api.QBHappyRating;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.fragments.booking.DraneLorFragment;
import com.melmevik.Serko.fragments.quickbooking.BookTripFlightDetail;
import com.melmevik.Serko.network.ApiClient;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;

import org.joda.time.DateTime;

public class QBItinerarySegmentFlightItem extends BaseFragment {

    private ViewGroup rootView;
    private ViewGroup outerLayout;
    /**
     * Starts as an empty flight, so there is an object before newInstance replaces it. newInstance
     * may pass null, and updateFragment checks for that.
     */
    private QBItemFlight flight = new QBItemFlight();

    /**
     * Set in onCreateView from the display metrics. Every render depends on rootView, which is set
     * in the same method, so this value is always ready when updateFragment uses it.
     */
    private float density;
    private DataObservable observable;
    private DataObserver observer;
    private int itineraryId;
    private int segmentId;

    /**
     * The values are set as plain fields, not arguments. If the framework recreates the fragment
     * through its no-argument constructor, it starts again with an empty flight, zero ids and no
     * observable.
     */
    public static QBItinerarySegmentFlightItem newInstance(QBItemFlight flight, int itineraryId, int segmentId, DataObservable observable) {
        QBItinerarySegmentFlightItem fragment = new QBItinerarySegmentFlightItem();
        fragment.flight = flight;
        fragment.itineraryId = itineraryId;
        fragment.segmentId = segmentId;
        fragment.observable = observable;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated card is reused on later calls, but the density is read again each time.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.qb_air_segment_item, container, false);
            outerLayout = rootView.findViewById(R.id.segment_outer_layout);
        }
        density = rootView.getContext().getResources().getDisplayMetrics().density;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This is the first render that can take effect. Earlier setData or observer calls
        // returned at once because rootView was still null.
        updateFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new observer is made on each attach. Both the change callback and the invalidation
        // callback just redraw the card from the current flight.
        observer = new DataObserver() {
            @Override
            public void onChanged(Object o) {
                updateFragment();
            }

            @Override
            public void onInvalidated() {
                updateFragment();
            }
        };
        // With no observable, the card still renders, but it only gets updates through setData.
        if (observable != null) {
            observable.registerObserver(observer);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The observer is unregistered and cleared, so the next attach registers a fresh one.
        if (observable != null && observer != null) {
            observable.unregisterObserver(observer);
            observer = null;
        }
    }

    /**
     * Replaces the flight and redraws. If the view does not exist yet, this only stores the flight
     * for onViewCreated.
     */
    public void setData(QBItemFlight flight) {
        this.flight = flight;
        updateFragment();
    }

    /**
     * Looks up every view again on each call rather than caching it, then writes the current
     * flight's data into the views.
     */
    private void updateFragment() {
        if (rootView == null || flight == null) {
            return;
        }

        ImageView airlineImage = rootView.findViewById(R.id.airline_image);
        ImageView codeshareAirlineImage = rootView.findViewById(R.id.codeshare_airline_image);
        ImageView bottomIcon = rootView.findViewById(R.id.bottom_icon);
        ImageView flightTypeIcon = rootView.findViewById(R.id.flight_type_icon);
        TextView flightNumber = rootView.findViewById(R.id.flight_number);
        TextView codeshareFlightNumber = rootView.findViewById(R.id.codeshare_flight_number);
        TextView flightDetail = rootView.findViewById(R.id.flight_detail);
        TextView flightTypeText = rootView.findViewById(R.id.flight_type_text);
        TextView fareAmount = rootView.findViewById(R.id.fare_amount);
        TextView currency = rootView.findViewById(R.id.currency);
        TextView departTime = rootView.findViewById(R.id.depart_time);
        TextView departTimeAmPm = rootView.findViewById(R.id.depart_time_ampm);
        TextView departDate = rootView.findViewById(R.id.depart_date);
        TextView arrivalTime = rootView.findViewById(R.id.arrival_time);
        TextView arrivalTimeAmPm = rootView.findViewById(R.id.arrival_time_ampm);
        TextView arrivalDate = rootView.findViewById(R.id.arrival_date);
        TextView moreOption = rootView.findViewById(R.id.fare_label);
        DranelorScoreView dranelorView = rootView.findViewById(R.id.dranelor);
        ImageView dranelorBlocked = rootView.findViewById(R.id.dranelor_blocked);
        LinearLayout dranelorLayout = rootView.findViewById(R.id.dranelor_layout);

        // The listener is set again on every render. It reads the flight field when tapped, so it
        // uses whatever flight is current at that moment, and it tags the replacement with "Flight
        // " plus the flight id.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookTripFlightDetail fragment = BookTripFlightDetail.newInstance(flight, itineraryId, segmentId,  true, observable);
                replaceFragment(fragment, "Flight "+flight.flightId, true, true);
            }
        });

        // A flight without enough lead time gets the see-through background.
        if (!flight.leadTimeOk) {
            outerLayout.setBackgroundResource(R.drawable.shape_btn_item_default_see_thru);
        }

        if (flight.airlineImageUrl != null) {
            Picasso.get()
                    .load(UtilsApp.buildImageUrl(flight.airlineImageUrl))
                    .into(airlineImage);
        }

        if (flight.codeShareAirlineImageUrl != null) {
            Picasso.get()
                    .load(UtilsApp.buildImageUrl(flight.codeShareAirlineImageUrl))
                    .into(codeshareAirlineImage);
        }

        // The codeshare line is shown only when a codeshare airline exists, using its upper-cased
        // name in the book_trip_codeshare string.
        if (flight.codeShareAirline != null) {
            codeshareFlightNumber.setVisibility(View.VISIBLE);
            codeshareFlightNumber.setText(rootView.getContext().getString(R.string.book_trip_codeshare, flight.codeShareAirline.name.toUpperCase()));
        } else {
            codeshareFlightNumber.setVisibility(View.GONE);
        }

        // Without a selected fare, the price, currency and baggage icon are cleared and the label
        // changes.
        QBFlightFare fare = flight.getSelectedFare();

        if (fare != null) {
            bottomIcon.setImageResource(QBFlightFare.getBaggageTypeIcon(fare));
            fareAmount.setText(UtilsApp.getCostString(fare.getFinalCost()));
            currency.setText(fare.cost.currency.code);
            moreOption.setText(R.string.book_trip_segment_more_options);
        } else {
            bottomIcon.setImageDrawable(null);
            fareAmount.setText("");
            currency.setText("");
            moreOption.setText(R.string.book_trip_segment_more_no_fare);
        }

        // Two overloads of selectFlightType pick the visuals. The int version picks the icon from
        // the stop count, and the flight version picks the label. Direct flights get the secondary
        // text colour, and any stops get the link colour.
        flightTypeIcon.setImageResource(selectFlightType(flight.stops));
        flightTypeText.setText(selectFlightType(flight));
        flightTypeText.setTextColor(
                flight.stops == 0 ? (getResources().getColor(R.color.text_secondary)) : (getResources().getColor(R.color.text_link_change))
        );

        if (flight.airline != null) {
            // The trailing space separates the airline name from the number appended next. With no
            // airline, the text is cleared before the number is appended.
            flightNumber.setText(flight.airline.name.toUpperCase()+" ");
        } else {
            flightNumber.setText("");
        }

        // The number is added after any airline text. For example, airline "Blue" and number
        // "bl45" become "BLUE BL45". With no airline, the result is just "BL45".
        if (flight.flightNumber != null) {
            flightNumber.setText(flightNumber.getText().toString()+flight.flightNumber.toUpperCase());
        }

        // The cabin class is written only when a fare and its cabin class both exist. Otherwise
        // the view keeps its earlier text.
        if (fare != null && fare.cabinClass != null) {
            flightDetail.setText(fare.cabinClass.toUpperCase());
        }


        // The local time is wrapped in a Joda DateTime and formatted three times: the time, the
        // upper-cased AM/PM marker, and the upper-cased short date.
        if (flight.departDateTime != null) {
            DateTime date = new DateTime(flight.departDateTime.getLocal());
            departTime.setText(date.toString(UtilsApp.dtfTime));
            departTimeAmPm.setText(date.toString(UtilsApp.dtfAmPm).toUpperCase());
            departDate.setText(date.toString(UtilsApp.dtfDateShortQB).toUpperCase());
        }

        if (flight.arriveDateTime != null) {
            DateTime date = new DateTime(flight.arriveDateTime.getLocal());
            arrivalTime.setText(date.toString(UtilsApp.dtfTime));
            arrivalTimeAmPm.setText(date.toString(UtilsApp.dtfAmPm).toUpperCase());
            arrivalDate.setText(date.toString(UtilsApp.dtfDateShortQB).toUpperCase());
        }

        // Called with a null context only to test the feature flag. The blocked icon's click
        // handler below calls it again with a real context.
        if (UtilsApp.featureActionable(null, AppApplication.features.myTrips.flightDetails.draneLor)) {
            // Dranelor
            dranelorView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(35 * density), LinearLayout.LayoutParams.WRAP_CONTENT));
            dranelorView.setDisplayType(RHScoreDisplayType.EMOTICON);
            dranelorView.setFontSize(18);
            // The score is shown only when the rating and its value both exist. Otherwise the
            // layout becomes INVISIBLE, which keeps its space in the card.
            if (flight.rating != null && flight.rating.value != null) {
                dranelorLayout.setVisibility(View.VISIBLE);
                dranelorView.setVisibility(View.VISIBLE);
                dranelorBlocked.setVisibility(View.GONE);
                dranelorView.setScoreValue(flight.rating.value);

                dranelorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty ratingId opens the rating's detail URL in WebviewActivity, with
                        // a title, an analytics tag and URL-loading override. Otherwise the rating
                        // is fetched by id for the first leg, which needs at least one entry in
                        // flightLegs.
                        if (UtilsText.isEmpty(flight.rating.ratingId)) {

                            Intent intent = new Intent(rootView.getContext(), WebviewActivity.class);
                            intent.putExtra("url", flight.rating.detailUrl);
                            intent.putExtra("title_text", rootView.getContext().getString(R.string.dranelor_score).toUpperCase());
                            intent.putExtra("ga", "Dranelor_Score");
                            intent.putExtra("override_url_loading", true);
                            rootView.getContext().startActivity(intent);
                        } else {
                            requestGetFlightRating(flight.rating.ratingId, flight.flightLegs.get(0));
                        }
                    }
                });
            } else {
                dranelorLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            dranelorView.setVisibility(View.GONE);
            dranelorBlocked.setVisibility(View.VISIBLE);
            dranelorBlocked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UtilsApp.featureActionable(rootView.getContext(), AppApplication.features.myTrips.flightDetails.draneLor);
                }
            });
        }
    }

    /**
     * Picks the label. Null or zero stops means direct. One stop with a single leg gives the
     * generic stop label. One stop over several legs names the first leg's arrival airport code.
     * Anything else shows the count, so 2 stops fill flight_stops with "2".
     */
    private String selectFlightType(QBItemFlight flight) {
         if (flight == null || flight.stops == 0) {
             return rootView.getContext().getString(R.string.flight_direct).toUpperCase();
         } else if (flight.stops == 1) {
             if (flight.flightLegs.size() == 1)
                return getString(R.string.flight_stop).toUpperCase();
             else
                return getString(R.string.flight_via, flight.flightLegs.get(0).arriveAirport.code).toUpperCase();
         }
        return getString(R.string.flight_stops, flight.stops+"").toUpperCase();
    }

    /**
     * 0 gives the nonstop icon, 1 gives the one-stop icon, and any other value gives the
     * multi-stop icon.
     */
    private int selectFlightType(int stops) {
        if (stops == 0) {
            return R.drawable.nonstop_grey;
        } else if (stops == 1) {
            return R.drawable.onestop_grey;
        }
        return R.drawable.multistop_grey;
    }

    /**
     * Progress is shown before the request, and the listener hides it on both success and failure.
     * The API call sits inside flatMap, so it runs only when the chain is subscribed. The
     * subscription is handed to addDisposable.
     */
    private void requestGetFlightRating(String ratingId, FlightLeg leg) {
        showProgress(true);
        final GetFlightRatingListener listener = new GetFlightRatingListener(leg);

        addDisposable(Observable.just(true)
                .flatMap(aBoolean -> {
                    return ApiClient.getApiService().getFligthRatings(ratingId);
                })
                .compose(ApiClient.mySchedulers())
                .subscribe(rating -> {
                    listener.onRequestSuccess(rating);
                }, error -> {
                    listener.onRequestFailure(error);
                }));
    }

    /**
     * Holds the leg so the success path can pass it to DraneLorFragment together with the
     * rating.
     */
    private class GetFlightRatingListener {

        /**
         * The leg is captured when the request starts, so the result is paired with that leg.
         */
        final FlightLeg flightLeg;

        public GetFlightRatingListener(FlightLeg flightLeg) {
            this.flightLeg = flightLeg;
        }

        /**
         * Hides progress, passes the error and the activity to processErrorResponse, then logs the
         * failure.
         */
        public void onRequestFailure(final Throwable th) {
            showProgress(false);
            UtilsApp.processErrorResponse(getActivity(), th, true, null);
            Log.e(getClass().getName(), " onRequestFailure");
        }

        /**
         * Hides progress and replaces the current screen with a DraneLorFragment built from the
         * captured leg and the fetched rating.
         */
        public void onRequestSuccess(final QBHappyRating response) {

            showProgress(false);
            DraneLorFragment draneLorFragment = DraneLorFragment.newInstance(flightLeg, response);
            replaceFragment(draneLorFragment, null, true, true);

        }
    }


}
