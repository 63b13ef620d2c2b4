/*
 * Shows one booking step that lists the traveller's selected flight fares and hotel room rates,
 * then the terms-and-conditions entries, then an empty spacer row. The next button marks the fare
 * rules as accepted before moving on. ViewAdapater.setData builds the row list from the shared
 * BookingParameter, and onBindViewHolder maps each position back to a segment or to a terms index.
 * Tapping a fare or rate row calls viewFlightFareRules or viewRoomRateRules. These show rules
 * already cached on the fare or rate object, or else start a fetch. The fetch's listener stores
 * the response on that object and calls the view method again, so the second pass takes the
 * display branch. On failure, the error dialog's retry button runs the same fetch again.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.ErrorHandler;
import com.melmevik.Serko.api.Paragraph;
import com.melmevik.Serko.api.QBFlightFare;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.QBSegment;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.RoomRate;
import com.melmevik.Serko.api.TermsAndConditions;
import com.melmevik.Serko.api.TermsAndConditionsLink;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.responses.ErrorResponse;
import com.melmevik.Serko.api.responses.FlightFareRulesGetResponse;
import com.melmevik.Serko.api.responses.HotelRoomRateRulesGetResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.network.ApiClient;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The bookingParameter and currentPosition fields come from BookTripBaseFragment. newInstance
 * assigns them directly instead of passing them through an arguments Bundle.
 */
public class BookTripAcceptTermsFragment extends BookTripBaseFragment {
    /**
     * Kept across onCreateView calls, so the list, adapter and next-button listener are built only
     * on the first call. Later calls return this same view.
     */
    private View mRootView;
    private RecyclerView mRecyclerView;
    /**
     * Its row layout is fixed once, by the single setData call in onCreateView.
     */
    private ViewAdapater mViewAdapater;
    private Button mNextButton;
    /**
     * Container of the next button. Hidden once bookingParameter.acceptedFareRules is true.
     */
    private View mBottomLayout;

    /**
     * Sets the base-class fields on the new instance before it is shown. onCreateView reads
     * bookingParameter straight away.
     */
    public static Fragment newInstance(BookingParameter bookingParameter, int currentPosition) {
        BookTripAcceptTermsFragment fragment = new BookTripAcceptTermsFragment();
        fragment.bookingParameter = bookingParameter;
        fragment.currentPosition = currentPosition;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Runs on every onCreateView, including when the cached root view is reused, so the title
        // is restored each time.
        setTitleText(R.string.book_trip_accept_terms);

        // Only the first creation inflates and wires the views. Every later call skips straight to
        // the visibility update below.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_accept_terms, container, false);
            mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_view);

            LinearLayoutManager linearLayoutManager =
                    new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            linearLayoutManager.setSmoothScrollbarEnabled(true);

            mRecyclerView.setLayoutManager(linearLayoutManager);
            mViewAdapater = new ViewAdapater(getActivity());
            // setData reads bookingParameter to decide the rows, so bookingParameter must be set
            // (by newInstance) before this view is created.
            mViewAdapater.setData(bookingParameter);
            mRecyclerView.setAdapter(mViewAdapater);

            mBottomLayout = mRootView.findViewById(R.id.bottom_layout);

            mNextButton = mRootView.findViewById(R.id.next_button);
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bookingParameter.acceptedFareRules = true;
                    moveNextCheckItem();
                }
            });

        }
        // Evaluated on every call, not just the first, so a reused view reflects an acceptance
        // made after it was first built.
        mBottomLayout.setVisibility(bookingParameter.acceptedFareRules ? View.GONE
                : View.VISIBLE);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // Shows the fare rules, loading them first if not yet fetched.
    private void viewFlightFareRules(Context context, int itineraryId, int segmentId, int flightId,
            QBFlightFare flightFare) {

        // A null response means the rules were never fetched. getFlightFareRules stores the
        // response on flightFare and calls this method again, which then takes the else branch.
        if (flightFare.fareRulesResponse == null) {
            getFlightFareRules(context, itineraryId, segmentId, flightId, flightFare);

        } else {
            FlightFareRulesGetResponse rulesResponse = flightFare.fareRulesResponse;
            // Build each line.
            StringBuilder stringBuilder = new StringBuilder();
            // Each inner list is one paragraph. Its strings are written one per line, with a blank
            // line after the paragraph. For example, [["A","B"],["C"]] becomes "A\nB\n\nC\n\n".
            for (List<String> stringsList : rulesResponse.paragraphs) {
                for (String string : stringsList) {
                    stringBuilder.append(string + "\n");
                }
                stringBuilder.append("\n");
            }
            // The screen title is the heading that comes back with the response.
            Fragment fragment =
                    ViewRuleFragment.newInstance(rulesResponse.heading, stringBuilder.toString(),
                            false);
            replaceFragment(fragment, null, true, true);
        }
    }

    // Shows the room rate rules, loading them first if not yet fetched.
    private void viewRoomRateRules(Context context, int itineraryId, int segmentId, int hotelId,
            RoomRate roomRate) {

        // A null rateRulesResponse means not yet fetched. getRoomRateRules caches the result on
        // roomRate and calls back here to display it.
        if (roomRate.rateRulesResponse == null) {
            getRoomRateRules(context, itineraryId, segmentId, hotelId, roomRate);

        } else {
            HotelRoomRateRulesGetResponse rulesResponse = roomRate.rateRulesResponse;
            // Build each line.
            StringBuilder stringBuilder = new StringBuilder();
            // A non-empty heading is written first, followed by a blank line. A paragraph with
            // heading "Cancel" and lines ["x","y"] gives "Cancel\n\nx\ny\n\n". An empty heading
            // gives just "x\ny\n\n".
            for (Paragraph rule : rulesResponse.roomRateRules) {
                if (!UtilsText.isEmpty(rule.heading)) {
                    stringBuilder.append(rule.heading + "\n\n");
                }
                for (String line : rule.lines) {
                    stringBuilder.append(line + "\n");
                }
                stringBuilder.append("\n");
            }
            // Unlike the flight case, the title comes from a string resource rather than from the
            // response.
            Fragment fragment =
                    ViewRuleFragment.newInstance(
                            getString(R.string.hotel_details_room_rate_rules_title),
                            stringBuilder.toString(), true);
            replaceFragment(fragment, null, true, true);
        }
    }


    /**
     * Turns progress on, then subscribes. The listener receives the result and shows the rules.
     * addDisposable hands over the subscription, so the fragment's base class controls its
     * lifetime.
     */
    private void getFlightFareRules(Context context, int itineraryId, int segmentId, int flightId,
            QBFlightFare flightFare) {
        showProgress(true);
        // Callback
        GetFlightFareRulesRequestListener requestListener =
                new GetFlightFareRulesRequestListener(context, itineraryId, segmentId, flightId,
                        flightFare);
        // Calling.
        addDisposable(Observable.just(true)
                .flatMap(new Function<Boolean, Observable<FlightFareRulesGetResponse>>() {
                    @Override
                    public Observable<FlightFareRulesGetResponse> apply(Boolean aBoolean) {
                        // Starting from Observable.just(true) and flatMap means the API observable
                        // is only requested when the chain is subscribed. flightFare.fareId is
                        // read at that point.
                        return ApiClient.getApiService()
                                .getItinerarySegmentFlightFareRules(itineraryId, segmentId,
                                        flightId, flightFare.fareId);
                    }
                })
                .compose(ApiClient.mySchedulers())
                .subscribe(response -> requestListener.onRequestSuccess(response),
                        throwable -> requestListener.onRequestFailure(throwable))
        );
    }


    /**
     * Holds every argument of the original request, so the retry button can repeat the exact call
     * and the success path can display the same fare.
     */
    final class GetFlightFareRulesRequestListener {
        final Context mContext;
        final int mItineraryId;
        final int mSegmentId;
        final int mFlightId;
        final QBFlightFare mFlightFare;


        public GetFlightFareRulesRequestListener(Context context, int itineraryId, int segmentId,
                int flightId, QBFlightFare flightFare) {
            mContext = context;
            mFlightFare = flightFare;
            mItineraryId = itineraryId;
            mSegmentId = segmentId;
            mFlightId = flightId;
        }

        /**
         * processErrorResponse gets this handler. Returning true means the error was shown here as
         * a dialog. Returning false, when no ErrorResponse is available, reports that this handler
         * did not deal with it.
         */
        public void onRequestFailure(Throwable throwable) {
            UtilsApp.processErrorResponse(mContext, throwable, true, new ErrorHandler() {
                @Override
                public boolean onError(String message, ErrorResponse errorResponse) {
                    if (errorResponse != null) {
                        // Prefers the friendly message and falls back to the raw message. An empty
                        // friendlyMessage with message "Timeout" shows "Timeout".
                        String errorMessage = UtilsText.isEmpty(errorResponse.friendlyMessage)
                                ? errorResponse.message : errorResponse.friendlyMessage;
                        UtilsApp.buildAlertDialog(getActivity(),
                                getString(R.string.alert_error), errorMessage)
                                .setNegativeButton(R.string.alert_close,
                                        new CancelDialogClickListener())
                                .setPositiveButton(R.string.alert_try_again,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Retry repeats the whole fetch, including turning
                                                // progress on and building a fresh listener.
                                                getFlightFareRules(mContext, mItineraryId,
                                                        mSegmentId, mFlightId, mFlightFare);
                                            }
                                        }).show();
                        return true;
                    }
                    return false;
                }
            });
        }


        /**
         * The response is cached before the view method is called. Without this,
         * viewFlightFareRules would see null and fetch again in an endless loop.
         */
        public void onRequestSuccess(FlightFareRulesGetResponse response) {
            mFlightFare.fareRulesResponse = response;
            showProgress(false);

            viewFlightFareRules(mContext, mItineraryId, mSegmentId, mFlightId, mFlightFare);
        }
    }

    /**
     * Same flow as getFlightFareRules, but for a hotel room rate. The rate is identified by
     * roomRate.rateId, which is read at subscribe time.
     */
    private void getRoomRateRules(Context context, int itineraryId, int segmentId, int hotelId,
            RoomRate roomRate) {
        showProgress(true);
        // Callback
        GetHotelRoomRulesRequestListener requestListener =
                new GetHotelRoomRulesRequestListener(context, itineraryId, segmentId, hotelId,
                        roomRate);
        // Calling.
        addDisposable(Observable.just(true)
                .flatMap(new Function<Boolean, Observable<HotelRoomRateRulesGetResponse>>() {
                    @Override
                    public Observable<HotelRoomRateRulesGetResponse> apply(Boolean aBoolean) {
                        return ApiClient.getApiService()
                                .getItinerarySegmentHotelRoomRateRules(itineraryId, segmentId,
                                        hotelId, roomRate.rateId);
                    }
                })
                .compose(ApiClient.mySchedulers())
                .subscribe(response -> requestListener.onRequestSuccess(response),
                        throwable -> requestListener.onRequestFailure(throwable))
        );
    }


    /**
     * Carries the original request arguments for retry and for the follow-up display once the
     * rules arrive.
     */
    final class GetHotelRoomRulesRequestListener {
        final Context mContext;
        final int mItineraryId;
        final int mSegmentId;
        final int mHotelId;
        final RoomRate mRoomRate;


        public GetHotelRoomRulesRequestListener(Context context, int itineraryId, int segmentId,
                int hotelId, RoomRate roomRate) {
            mContext = context;
            mRoomRate = roomRate;
            mItineraryId = itineraryId;
            mSegmentId = segmentId;
            mHotelId = hotelId;
        }

        /**
         * Shows the same error dialog as the flight listener. Its retry button reissues
         * getRoomRateRules with the stored arguments.
         */
        public void onRequestFailure(Throwable throwable) {
            UtilsApp.processErrorResponse(mContext, throwable, true, new ErrorHandler() {
                @Override
                public boolean onError(String message, ErrorResponse errorResponse) {
                    if (errorResponse != null) {
                        String errorMessage = UtilsText.isEmpty(errorResponse.friendlyMessage)
                                ? errorResponse.message : errorResponse.friendlyMessage;
                        UtilsApp.buildAlertDialog(getActivity(),
                                getString(R.string.alert_error), errorMessage)
                                .setNegativeButton(R.string.alert_close,
                                        new CancelDialogClickListener())
                                .setPositiveButton(R.string.alert_try_again,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getRoomRateRules(mContext, mItineraryId, mSegmentId,
                                                        mHotelId, mRoomRate);
                                            }
                                        }).show();
                        return true;
                    }
                    return false;
                }
            });
        }


        /**
         * Storing the response first makes viewRoomRateRules take its display branch instead of
         * fetching again.
         */
        public void onRequestSuccess(HotelRoomRateRulesGetResponse response) {
            mRoomRate.rateRulesResponse = response;
            showProgress(false);

            viewRoomRateRules(mContext, mItineraryId, mSegmentId, mHotelId, mRoomRate);
        }
    }


    /**
     * One terms-and-conditions row. It shows the entry's name and an optional payment-location
     * notice, and opens the entry's links when tapped.
     */
    public class TermsItemViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView subtitle;
        final TextView subSubTitle;


        public TermsItemViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            subSubTitle = (TextView) itemView.findViewById(R.id.subsubtitle);
        }

        /**
         * Called on every bind. Besides setting the text, it resets the notice visibility and
         * replaces the click listener, so a recycled row shows only the current entry.
         */
        public void init(TermsAndConditions data) {

            title.setText(data.name);

            // The notice row appears only for a non-null, non-empty notice. Otherwise it is
            // removed from the layout.
            if (data.paymentLocationNotice != null && !data.paymentLocationNotice.isEmpty()) {
                subSubTitle.setText(data.paymentLocationNotice);
                subSubTitle.setVisibility(View.VISIBLE);
            } else {
                subSubTitle.setVisibility(View.GONE);
            }


            // The listener captures this bind's data, so a tap opens the links of the entry
            // currently shown in the row.
            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            List<TermsAndConditionsLink> terms = data.links;

                            // More than one link opens a list fragment for the whole entry.
                            // Otherwise the first link opens directly in a web fragment.
                            if (terms.size() > 1) {
                                BookTripTermsFragment fragment =
                                        BookTripTermsFragment.newInstance(data);
                                replaceFragment(fragment, null, true, true);

                            } else {
                                BookTripWebFragment fragment =
                                        BookTripWebFragment.newInstance(terms.get(0));
                                replaceFragment(fragment, null, true, true);
                            }
                        }
                    });

        }
    }


    /**
     * Row for one selected flight fare or hotel room rate. The same layout serves both, and only
     * the texts and the click target differ.
     */
    public class FareItemViewHolder extends RecyclerView.ViewHolder {

        final TextView itineraryName;
        final TextView itineraryDescription;
        final TextView itineraryLabel;
        final TextView itineraryDate;
        final TextView itineraryAmount;
        final TextView subtitle;


        public FareItemViewHolder(View itemView) {
            super(itemView);

            itineraryName = (TextView) itemView.findViewById(R.id.itinerary_name);
            itineraryDescription = (TextView) itemView.findViewById(R.id.itinerary_description);
            itineraryLabel = (TextView) itemView.findViewById(R.id.itinerary_label);
            itineraryDate = (TextView) itemView.findViewById(R.id.itinerary_date);
            itineraryAmount = (TextView) itemView.findViewById(R.id.itinerary_amount);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);

        }


        /**
         * Branches on segmentType. The cast to QBSegmentAir or QBSegmentHotel relies on that type
         * matching the segment's class.
         */
        public void init(final int itineraryId, QBSegment segment) {

            if (segment.segmentType == SegmentTypes.Air) {

                final QBSegmentAir airSegment = (QBSegmentAir) segment;

                final QBItemFlight flight = airSegment.getSelectedFlight();

                // Flight number "ab12" with an airline named "Blue" gives "BLUE AB12". Without an
                // airline, it gives just "AB12".
                if (flight.flightNumber != null) {

                    String flightName = flight.flightNumber.toUpperCase();

                    if (flight.airline != null) {
                        flightName = flight.airline.name.toUpperCase() + " " + flightName;
                    }
                    itineraryName.setText(flightName);
                }

                itineraryLabel
                        .setText(flight.departAirport.name + " to " + flight.arriveAirport.name);


                if (flight.departDateTime != null) {
                    // The departure time's local value is printed with the flight date format.
                    DateTime departDateTime = new DateTime(flight.departDateTime.getLocal());
                    itineraryDate.setText(UtilsApp.dtfDateFlight.print(departDateTime));
                }
                // The selected fare supplies the cabin class, the cost and the rules shown on tap.
                final QBFlightFare flightFare = flight.getSelectedFare();

                if (flightFare.cabinClass != null) {
                    itineraryDescription.setText(flightFare.cabinClass.toUpperCase());
                }

                itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Uses the row's own context and the segment, flight and fare
                                // captured at bind time.
                                viewFlightFareRules(itemView.getContext(), itineraryId,
                                        airSegment.segmentId, flight.flightId, flightFare);
                            }
                        });

                // The amount is set only when a cost exists. The printed value is getFinalCost
                // rather than the raw cost.
                if (flightFare.cost != null) {
                    itineraryAmount.setText(UtilsApp.getCostString(flightFare.getFinalCost()));
                }

                subtitle.setText(R.string.book_trip_confirm_fare_rule_subtitle);

            } else if (segment.segmentType == SegmentTypes.Hotel) {

                final QBSegmentHotel hotelSegment = (QBSegmentHotel) segment;
                final QBItemHotel itemHotel = hotelSegment.getSelectedHotel();

                if (itemHotel.name != null) {
                    itineraryName.setText(itemHotel.name.name.toUpperCase());
                }

                final RoomRate roomRate = itemHotel.getRoomRate();

                // Uses the description when it is non-empty, otherwise the summary.
                if (!UtilsText.isEmpty(roomRate.description)) {
                    itineraryDescription.setText(roomRate.description);
                } else {
                    itineraryDescription.setText(roomRate.summary);
                }

                itineraryAmount.setText(UtilsApp.getCostString(itemHotel.getTotalAmount()));

                // Only counts above one use the plural string. For example, 3 nights gives the
                // multi-night text with 3, while 1 or 0 use the single-night string.
                if (itemHotel.numberOfNights > 1) {
                    itineraryLabel.setText(getString(R.string.book_trip_hotel_multi_nights,
                            itemHotel.numberOfNights));
                } else {
                    itineraryLabel.setText(getString(R.string.book_trip_hotel_single_night,
                            itemHotel.numberOfNights));
                }

                // The check-in date is printed with the shorter date format.
                DateTime checkIn = new DateTime(itemHotel.checkInDate);
                itineraryDate.setText(UtilsApp.dtfDateShorter.print(checkIn));

                // A tap loads or shows the rules for the room rate chosen on this hotel.
                itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewRoomRateRules(itemView.getContext(), itineraryId,
                                        hotelSegment.segmentId, itemHotel.hotelId, roomRate);
                            }
                        });

                subtitle.setText(R.string.book_trip_confirm_room_rate_subtitle);
            }

        }

    }

    /**
     * Holds the trailing spacer row, which needs no binding.
     */
    public class GenericViewHolder extends RecyclerView.ViewHolder {

        public GenericViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * The ordinals serve as RecyclerView view-type ints. onCreateViewHolder and onBindViewHolder
     * compare against the same ordinals, so they stay consistent even if the order changes.
     */
    enum ViewType {
        AIR, HOTEL, TERMS, SPARE
    }

    /**
     * The row order is fare rows first (air and hotel in segment order), then one row per terms
     * entry, then one spacer. mFareCount marks where the terms rows start.
     */
    public class ViewAdapater extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Spacer height in density-independent units. At a density of 2.0, the spacer is 320
         * pixels tall.
         */
        private static final int DEFAULT_SPACE = 160;
        private BookingParameter mData;
        private List<ViewType> mViewLists = new ArrayList<>();
        private int mFareCount;
        private final Context mContext;


        public ViewAdapater(Context context) {
            mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder;

            // AIR and HOTEL share the fare layout and holder. FareItemViewHolder.init picks the
            // branch from the segment itself.
            if (viewType == ViewType.AIR.ordinal() || viewType == ViewType.HOTEL.ordinal()) {

                View itemView = LayoutInflater
                        .from(mContext).inflate(R.layout.qb_confirm_accept_fare_item, parent,
                                false);
                viewHolder = new FareItemViewHolder(itemView);

            } else if (viewType == ViewType.TERMS.ordinal()) {

                View itemView = LayoutInflater
                        .from(mContext).inflate(R.layout.qb_confirm_accept_terms_item, parent,
                                false);
                viewHolder = new TermsItemViewHolder(itemView);

            } else {

                // Any other type, which here means SPARE, gets a full-width blank view, so the
                // last real row can scroll clear of the bottom layout.
                Space spaceView = new Space(mContext);
                spaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mContext.getResources().getDisplayMetrics().density * DEFAULT_SPACE)));
                viewHolder = new GenericViewHolder(spaceView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The holder's type decides the cast. It matches because onCreateViewHolder created
            // the holder for that same type.
            int viewType = holder.getItemViewType();

            // Fare rows sit at positions 0 to mFareCount-1, so the adapter position is passed
            // straight to getSegmentByPosition. Terms rows subtract mFareCount: with 2 fare rows,
            // position 3 maps to terms index 1. SPARE rows are not bound.
            if (viewType == ViewType.AIR.ordinal() || viewType == ViewType.HOTEL.ordinal()) {

                ((FareItemViewHolder) holder).init(mData.itineraryId,
                        mData.getSegmentByPosition(position));

            } else if (viewType == ViewType.TERMS.ordinal()) {

                ((TermsItemViewHolder) holder)
                        .init(mData.getTermsAndConditions(position - mFareCount));
            }
        }

        @Override
        public int getItemCount() {
            return mViewLists.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the ordinal stored for that position by setData.
            return mViewLists.get(position).ordinal();
        }


        /**
         * Rebuilds the whole row list from the booking parameter and refreshes the list.
         */
        public void setData(BookingParameter bookingParameterData) {

            mData = bookingParameterData;
            // Clearing the list and count first means a repeated call does not duplicate rows or
            // shift the terms offset.
            mViewLists.clear();
            mFareCount = 0;

            SearchTypes searchTypes = bookingParameterData.getSearchTypes();
            List<QBSegment> segments = bookingParameterData.getSegments();

            for (QBSegment segment : segments) {
                // An air segment adds a row, and counts toward mFareCount, only when a flight has
                // been selected.
                if (segment.segmentType == SegmentTypes.Air) {

                    if (((QBSegmentAir) segment).getSelectedFlight() != null) {
                        mViewLists.add(ViewType.AIR);
                        ++mFareCount;
                    }

                } else if (segment.segmentType == SegmentTypes.Hotel
                        && (searchTypes.equals(SearchTypes.HotelOnly)
                        || searchTypes.equals(SearchTypes.ReturnFlightWithHotel)
                        || searchTypes.equals(SearchTypes.OneWayFlightWithHotel))) {

                    // Hotel segments count only for search types that include a hotel and only
                    // when a hotel has been selected. Segments that fail either check add no row.
                    if (((QBSegmentHotel) segment).getSelectedHotel() != null) {
                        mViewLists.add(ViewType.HOTEL);
                        ++mFareCount;
                    }
                }
            }

            // Reads the fragment's bookingParameter field, not the argument. In this fragment both
            // refer to the same object, since onCreateView passes the field in.
            for (int index = 0; index < bookingParameter.getTermsAndConditionsSize(); ++index) {
                mViewLists.add(ViewType.TERMS);
            }

            // Trailing empty space item.
            mViewLists.add(ViewType.SPARE);

            // Refreshes the whole list, because the row types and their count may all have
            // changed.
            notifyDataSetChanged();
        }
    }


}
