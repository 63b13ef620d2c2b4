/*
 * Builds the two faces of a foldable flight card. The first is a departure face, or a cancellation
 * face with call and change-flight buttons when the flight is cancelled; the second is an arrival
 * face showing flying time, loyalty memberships and a rating score. Each getView call looks the
 * card up again by key from the application's card map, picks one flight by its sequence, and
 * stores card and flight in fields. Click listeners and the rating request read those fields
 * later. The info icon on each face scrolls the enclosing foldable list to the other face, and a
 * rating tap either opens a web page or fetches ratings and swaps in a rating fragment.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranelor.sdk.RHScoreDisplayType;
import com.dranelor.sdk.DranelorScoreView;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.FlightLeg;
import com.melmevik.Serko.api.QBHappyRating;
import com.melmevik.Serko.api.Rating;
import com.melmevik.Serko.api.conciergecards.FlightDetailCard;
import com.melmevik.Serko.api.enums.FlightStatus;
import com.melmevik.Serko.clicklisteners.ConciergeMembershipClickListener;
import com.melmevik.Serko.core.UserOnlineCheckIn;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.booking.DraneLorFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.widget.foldable.FoldableListLayout;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.List;

import org.joda.time.DateTime;

public class ConciergeCardFlightDetail extends ConciergeBaseAdapter {

    /**
     * The same Activity passed to the superclass, kept as a Context for colours and error
     * handling; requestGetFlightRating casts it to BaseActivity.
     */
    private final Context mContext;
    /**
     * Read by the call listener when it is clicked, so it holds the phone number from the latest
     * getView call, not a per-row copy.
     */
    private String agencyPhoneNo;
    /**
     * Overwritten on every getView call; the online check-in listener and the rating success
     * handler read it when they fire.
     */
    private FlightDetailCard card;
    /**
     * The flight chosen in the latest getView call; the check-in page and the rating fragment use
     * it.
     */
    private Flight flight;
    /**
     * Static, so it is shared by every instance and holds the departure row built most recently.
     * No listener reads it; each header-icon listener climbs from its own row.
     */
    static View mConvertView;

    public ConciergeCardFlightDetail(Activity ctx, List<Integer> layouts, String key, int title) {
        super(ctx, layouts, key, title);
        this.mContext = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        card = (FlightDetailCard) AppApplication.getCards().get(key);
        // flightSequence counts from 1, so sequence 2 selects index 1; a sequence of 0 or less
        // falls back to the first flight.
        flight = card.air.flights.get(card.flightSequence > 0 ? card.flightSequence - 1 : 0);
        // Times taken from the card win over the flight's scheduled local times; the flight's
        // values are used only when the card has none.
        DateTime arrival = new DateTime(card.getArrivalTime() != null ? card.getArrivalTime() : flight.arrive.getLocal());
        DateTime departure = new DateTime(card.getDepartureTime() != null ? card.getDepartureTime() : flight.depart.getLocal());
        // Joda treats a null argument as the current time, so this value is shown only when
        // getBoarding() is non-null (see the boarding branch below).
        DateTime boarding = new DateTime(card.getBoarding());
        View rowView;

        // Layout 1
        if (layouts.get(position) == R.layout.concierge_flight_detail) {
            // A cancelled flight swaps in the _x layout. The shared header code after this branch
            // still looks up textTop, the airport, city and icon views, so that layout must also
            // contain those ids.
            if (card.flightStatus.equals(FlightStatus.Cancelled)) {
                rowView = inflater.inflate(R.layout.concierge_flight_detail_x, parent, false);
                LinearLayout btnCall = (LinearLayout) rowView.findViewById(R.id.btn_call);
                LinearLayout btnChange = (LinearLayout) rowView.findViewById(R.id.btn_change_flight);
                agencyPhoneNo = card.agency.phone;

                // The call button is enabled only for a non-null, non-empty agency number.
                if (agencyPhoneNo != null && agencyPhoneNo.length() != 0) {
                    btnCall.setEnabled(true);
                    btnCall.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps are ignored while a sync runs; this cast requires the hosting
                            // activity to be a ConciergeActivity.
                            if (((ConciergeActivity) context).isSyncRunning()) return;
                            UtilsApp.makePhoneCall(context, agencyPhoneNo);
                        }
                    });
                } else {
                    btnCall.setEnabled(false);
                }
                // Uses the departure of the booking's first flight, not the selected one,
                // formatted with the ISO printer and passed to populateDeparture with the air and
                // booking ids.
                final String departureIso = UtilsApp.dtfISO.print(new DateTime(card.air.flights.get(0).depart.getLocal()));
                final int id = card.air.id;
                final int bookingId = card.bookingId;
                final boolean change = card.air.change;
                // The change button is enabled, and given a listener, only when the booking allows
                // changes.
                if (!change) {
                    btnChange.setEnabled(false);
                } else {
                    btnChange.setEnabled(true);
                    btnChange.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (((ConciergeActivity) context).isSyncRunning()) return;
                            if (change) {
                                populateDeparture(departureIso, id, bookingId);
                            } else {
                                UtilsApp.notificationDialog(context,
                                        context.getString(R.string.alert_change_flight),
                                        context.getString(R.string.alert_change_flight_not_allowed),
                                        "").show();
                            }
                        }
                    });
                }
            } else {
                rowView = inflater.inflate(layouts.get(position), parent, false);
                TextView flightStatus = (TextView) rowView.findViewById(R.id.flight_status);
                TextView terminal = (TextView) rowView.findViewById(R.id.terminal);
                TextView gate = (TextView) rowView.findViewById(R.id.gate);
                TextView seat = (TextView) rowView.findViewById(R.id.seat);
                TextView flightNumber = (TextView) rowView.findViewById(R.id.flight_number);
                TextView boardingTime = (TextView) rowView.findViewById(R.id.boarding_time);
                TextView boardingTimeAm = (TextView) rowView.findViewById(R.id.boarding_time_ampm);
                TextView takeOffTime = (TextView) rowView.findViewById(R.id.takeoff_time);
                TextView takeOffTimeAm = (TextView) rowView.findViewById(R.id.takeoff_time_ampm);
                TextView checkInDesk = (TextView) rowView.findViewById(R.id.check_in_desk);

                // For Unknown status the label asks the user to check the departure board and the
                // terminal is left unset; gate, seat and the other fields below are still filled.
                if (card.flightStatus.equals(FlightStatus.Unknown)) {
                    flightStatus.setText(context.getString(R.string.concierge_check_departure_board).toUpperCase());
                    flightStatus.setTextColor(mContext.getResources().getColor(R.color.flight_status_unknown));
                } else {
                    if (card.flightStatus.equals(FlightStatus.Delayed)) {
                        flightStatus.setTextColor(mContext.getResources().getColor(R.color.flight_status_delayed));
                    } else {
                        flightStatus.setTextColor(mContext.getResources().getColor(R.color.flight_status_ontime));
                    }
                    flightStatus.setText(card.flightStatus.toString().toUpperCase());
                    // Values from the card take priority over the flight's scheduled terminal;
                    // gate does the same below.
                    terminal.setText(card.terminal != null ? card.terminal : flight.departureTerminal);
                }

                gate.setText(card.gate != null ? card.gate : flight.departureGate);
                seat.setText(flight.seatingRequirements);
                flightNumber.setText(flight.flightNumber);

                // Without a boarding time both boarding fields are cleared rather than showing the
                // substituted current time.
                if (card.getBoarding() != null) {
                    boardingTime.setText(UtilsApp.dtfTime.print(boarding));
                    boardingTimeAm.setText(UtilsApp.dtfAmPm.print(boarding).toUpperCase());
                } else {
                    boardingTime.setText("");
                    boardingTimeAm.setText("");
                }
                takeOffTime.setText(UtilsApp.dtfTime.print(departure));
                takeOffTimeAm.setText(UtilsApp.dtfAmPm.print(departure).toUpperCase());
                // checkInDesk must be non-null here, since toUpperCase is called on it directly.
                checkInDesk.setText(card.checkInDesk.toUpperCase());

                // Wires the online check-in button for non-cancelled flights only.
                setOnLineCheckInViews(rowView);
            }

            mConvertView = rowView;

            TextView textTop = (TextView) rowView.findViewById(R.id.textTop);
            TextView departureAirportName = (TextView) rowView.findViewById(R.id.departure_airport_name);
            TextView departureDate = (TextView) rowView.findViewById(R.id.departure_date);
            TextView departureCode = (TextView) rowView.findViewById(R.id.departure_city_code);
            TextView departureCity = (TextView) rowView.findViewById(R.id.departure_city_name);
            TextView arrivalCode = (TextView) rowView.findViewById(R.id.arrival_city_code);
            TextView arrivalCity = (TextView) rowView.findViewById(R.id.arrival_city_name);
            TextView indirectFlight = (TextView) rowView.findViewById(R.id.indirect_flight);
            ImageView headerRightIcon = (ImageView) rowView.findViewById(R.id.headerRightIcon);
            ImageView headerTopIcon = (ImageView) rowView.findViewById(R.id.headerTopIcon);
            ImageView headerBottomIcon = (ImageView) rowView.findViewById(R.id.headerBottomIcon);

            //set inital icon
            headerRightIcon.setImageResource(R.drawable.ic_i_icon);

            // attach click listener on i icon
            headerRightIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Climbs exactly three parents from the row to reach the FoldableListLayout,
                    // so any change in how deep rows sit in that container breaks this cast.
                    FoldableListLayout foldableList = (FoldableListLayout) rowView.getParent().getParent().getParent();
                    // Index 1 is the next layout in the list, the arrival face when the layouts
                    // are given in order.
                    foldableList.scrollToPosition(1);
                }
            });

            // The airline logo loads only when a URL is present; otherwise the icon keeps whatever
            // the layout defines.
            if (flight.airlineImageUrl != null) {
                Picasso.get().load(UtilsApp.buildImageUrl(flight.airlineImageUrl)).into(headerTopIcon);
            }

            textTop.setText(title);
            // Airport name and city name both come from the same name.name field.
            departureAirportName.setText(flight.departAirportLocation.name.name.toUpperCase());
            departureDate.setText(UtilsApp.dtfDate.print(departure).toUpperCase());

            departureCode.setText(flight.departAirportLocation.name.code.toUpperCase());
            departureCity.setText(flight.departAirportLocation.name.name.toUpperCase());
            arrivalCode.setText(flight.arriveAirportLocation.name.code.toUpperCase());
            arrivalCity.setText(flight.arriveAirportLocation.name.name.toUpperCase());

        } else if (layouts.get(position) == R.layout.concierge_flight_detail_2) {
            rowView = inflater.inflate(layouts.get(position), parent, false);
            TextView textTop = (TextView) rowView.findViewById(R.id.textTop);
            TextView arrivalTimeView = (TextView) rowView.findViewById(R.id.arrival_time);
            TextView arrivalTimeAm = (TextView) rowView.findViewById(R.id.arrival_time_ampm);
            TextView arrivalDateView = (TextView) rowView.findViewById(R.id.arrival_date);
            TextView flightTimeHours = (TextView) rowView.findViewById(R.id.flight_time_hours);
            TextView flightTimeMinutes = (TextView) rowView.findViewById(R.id.flight_time_minutes);
            TextView frequentFlyerNumber = (TextView) rowView.findViewById(R.id.membership_number);
            TextView frequentFlyerName = (TextView) rowView.findViewById(R.id.membership_name);
            DranelorScoreView draneLorView = (DranelorScoreView) rowView.findViewById(R.id.dranelor);
            LinearLayout draneLorLayout = (LinearLayout) rowView.findViewById(R.id.dranelor_layout);
            LinearLayout frequentFlyerLayout = (LinearLayout) rowView.findViewById(R.id.frequent_flyer_layout);
            ImageView headerRightIcon = (ImageView) rowView.findViewById(R.id.headerRightIcon);
            ImageView headerTopIcon = (ImageView) rowView.findViewById(R.id.headerTopIcon);

            //set listeners
            frequentFlyerLayout.setOnClickListener(new ConciergeMembershipClickListener(context, card.bookingId));

            // set initial icon
            headerRightIcon.setImageResource(R.drawable.ic_i_grey);

            // attach click listener on i icon
            headerRightIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    FoldableListLayout foldableList = (FoldableListLayout) rowView.getParent().getParent().getParent();
                    // Index 0 returns to the departure face.
                    foldableList.scrollToPosition(0);
                }
            });

            if (flight.airlineImageUrl != null) {
                Picasso.get().load(UtilsApp.buildImageUrl(flight.airlineImageUrl)).into(headerTopIcon);
            }

            textTop.setText(title);
            arrivalTimeView.setText(UtilsApp.dtfTime.print(arrival));
            arrivalTimeAm.setText(UtilsApp.dtfAmPm.print(arrival).toUpperCase());
            arrivalDateView.setText(UtilsApp.dtfDate.print(arrival).toUpperCase());
            // Appending an empty string turns the numeric hours and minutes into text.
            flightTimeHours.setText(flight.flyingTime.hours + "");
            flightTimeMinutes.setText(flight.flyingTime.minutes + "");

            // With one membership the program name and number are shown. With two or more, generic
            // loyalty strings are shown instead. With none, both views keep their layout defaults.
            if (card.frequentFlyerMemberships.size() != 0) {
                frequentFlyerName.setText(card.frequentFlyerMemberships.size() > 1 ? context.getString(R.string.concierge_flight_loyalty) : card.frequentFlyerMemberships.get(0).program.name);
                frequentFlyerNumber.setText(card.frequentFlyerMemberships.size() > 1
                        ? context.getString(R.string.loyalty_multiple)
                        : card.frequentFlyerMemberships.get(0).number);
            }

            if (card.happy != null) {
                final Rating rating = card.happy;
                // Converts 50 dp to pixels with the screen density; at density 2.0 the score view
                // is 100 px wide.
                int scoreSize = Math.round(50 * density);
                draneLorView.setLayoutParams(new LinearLayout.LayoutParams(scoreSize, LinearLayout.LayoutParams.WRAP_CONTENT));
                draneLorView.setDisplayType(RHScoreDisplayType.EMOTICON);
                draneLorView.setFontSize(27);
                draneLorView.setScoreValue(card.happy.index.value);
                draneLorLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (((ConciergeActivity) context).isSyncRunning()) return;
                        // With no rating id the detail URL opens in WebviewActivity; otherwise the
                        // ratings are fetched from the API and shown in a fragment.
                        if (UtilsText.isEmpty(rating.ratingId)) {
                            Intent intent = new Intent(context, WebviewActivity.class);
                            intent.putExtra("title_text", context.getString(R.string.dranelor_score).toUpperCase());
                            intent.putExtra("ga", "Dranelor_Score");
                            intent.putExtra("url", rating.detailUrl);
                            intent.putExtra("override_url_loading", true);
                            context.startActivity(intent);
                        } else {
                            requestGetFlightRating(rating.ratingId);
                        }
                    }
                });
            } else {
                // Without a rating the whole score block is hidden instead of showing an empty
                // score.
                draneLorLayout.setVisibility(View.GONE);
            }

        } else {
            // other layouts
            rowView = convertView;

        }
        return rowView;
    }

    /**
     * Takes the departure row and looks up the check-in views within it.
     */
    private void setOnLineCheckInViews(View convertView) {
        final FrameLayout onlineCheckInLayout = (FrameLayout) convertView.findViewById(R.id.online_checkin_layout);
        final LinearLayout nonOnlineCheckInLayout = (LinearLayout) convertView.findViewById(R.id.non_online_checkin_layout);
        Button onlineCheckInButton = (Button) convertView.findViewById(R.id.btn_online_checkin);


        onlineCheckInButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Support is checked against the current card field at click time. When it is
                // supported, the online layout is shown and the non-online one hidden before the
                // check-in page loads; otherwise the tap does nothing.
                if (card.air.onlineCheckin.onlineCheckinSupported) {
                    onlineCheckInLayout.setVisibility(View.VISIBLE);
                    nonOnlineCheckInLayout.setVisibility(View.GONE);
                    UserOnlineCheckIn.loadOnlineCheckInPage(context, card.air.onlineCheckin, flight);
                }
            }
        });

    }

    private void requestGetFlightRating(String ratingId) {
        // The progress bar is turned on before the request; onRequestSuccess turns it off.
        AppApplication.ProgressbarVisible(true);
        final GetFlightRatingListener listener = new GetFlightRatingListener();
        // Starting from just(true) and flatMapping defers the API call until subscription;
        // mySchedulers supplies the threading, and both outcomes go to the listener.
        Disposable dis = Observable.just(true)
                .flatMap(continuation -> ApiClient.getApiService().getFligthRatings(ratingId))
                .compose(ApiClient.mySchedulers())
                .subscribe(rating -> listener.onRequestSuccess(rating),
                        throwable -> listener.onRequestFailure(throwable)
                );
        ((BaseActivity) mContext).addDisposable(dis);
    }

    /**
     * Receives the outcome of the rating request; as an inner class it reads the adapter's current
     * flight and mListener.
     */
    private class GetFlightRatingListener {
        public void onRequestFailure(Throwable throwable) {
            // The error is passed to the shared error handler along with the context.
            UtilsApp.processErrorResponse(mContext, throwable, true, null);
            Log.e(getClass().getName(), " onRequestFailure");
        }

        public void onRequestSuccess(QBHappyRating ratings) {
            AppApplication.ProgressbarVisible(false);
            // Wraps the selected flight as a FlightLeg and pairs it with the fetched ratings, then
            // mListener replaces the current fragment with the rating fragment.
            DraneLorFragment fragment = DraneLorFragment.newInstance(FlightLeg.valueOf(flight), ratings);
            mListener.replaceFragment(fragment, null, false, true);

        }
    }

}
