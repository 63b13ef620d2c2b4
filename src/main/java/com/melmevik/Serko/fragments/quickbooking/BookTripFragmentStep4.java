/*
 * Runs the last step of the quick trip booking flow. onCreate picks the chosen outbound flight,
 * inbound flight and hotel out of the booking parameter by search type, then loads the itinerary's
 * additional data and after that its authorizers, refreshing the confirmation list and the next
 * button label. The next button either opens the outstanding check items or, when none remain,
 * posts the booking. Posting shows a blocking indicator, then chains status polling every three
 * seconds, the booking post response, and the full booking, and finally opens the success screen
 * with a BookingResult. A failure at any booking stage dismisses the indicator and goes through a
 * shared handler that offers to reselect payment after card errors.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BookingSuccessActivity;
import com.melmevik.Serko.adapters.BookingConfirmAdapter;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.BookingResult;
import com.melmevik.Serko.api.ErrorHandler;
import com.melmevik.Serko.api.PaymentOptionResponse;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.enums.BookingCheckItem;
import com.melmevik.Serko.api.enums.ItinerarySubmissionStatus;
import com.melmevik.Serko.api.enums.PaymentMethodTypes;
import com.melmevik.Serko.api.enums.QBErrorTypes;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.responses.AdditionalAuthorizersGetResponse;
import com.melmevik.Serko.api.responses.AdditionalDataGetResponse;
import com.melmevik.Serko.api.responses.BookingPostResponse;
import com.melmevik.Serko.api.responses.ErrorResponse;
import com.melmevik.Serko.api.responses.ItinerarySubmissionStatusResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.dialogs.BookingIndicatorDialog;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.widget.indicator.IndicatorStyle;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Implements the adapter's listener so taps on the potential savings row reach onItemClick and
 * taps on check item rows reach onCheckItemClick.
 */
public class BookTripFragmentStep4 extends BookTripBaseFragment implements BookingConfirmAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    private ViewGroup rootView;
    private BookingConfirmAdapter confirmAdapter;
    private Button nextButton;
    /**
     * Created only in postBooking, so it is null until the first booking attempt; removeIndicator
     * checks for that.
     */
    private BookingIndicatorDialog indicatorDialog;
    /**
     * These three stay null when the search type has no such segment; they are set once in
     * onCreate and read when building the indicator text and the booking result.
     */
    private QBItemFlight outboundFlight = null;
    private QBItemFlight inboundFlight = null;
    private QBItemHotel hotel = null;

    /**
     * Puts the booking parameter in the arguments bundle under the key booking_params, so the
     * parameter must be Serializable; each call returns a new fragment.
     */
    public static Fragment newInstance(BookingParameter bookingParameter) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("booking_params", bookingParameter);
        Fragment fragment = new BookTripFragmentStep4();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps the host activity in the shared field, which later serves as the layout manager
        // context and as the activity that launches the success screen.
        that = getActivity();

        // Every search type except Unknown and HotelOnly has an outbound flight at Air segment
        // index 0; only return types add index 1, and only the hotel types read Hotel index 0. For
        // example, OneWayFlight sets just outboundFlight and leaves inboundFlight and hotel null.
        SearchTypes searchTypes = bookingParameter.getSearchTypes();
        if (!searchTypes.equals(SearchTypes.Unknown) && !searchTypes.equals(SearchTypes.HotelOnly)) {
            // The cast assumes the Air segment at that index is a QBSegmentAir.
            QBSegmentAir segment = (QBSegmentAir) bookingParameter.getSegment(SegmentTypes.Air, 0);
            outboundFlight = segment.getSelectedFlight();
        }
        if (searchTypes.equals(SearchTypes.ReturnFlight) || searchTypes.equals(SearchTypes.ReturnFlightWithHotel)) {
            QBSegmentAir segment = (QBSegmentAir) bookingParameter.getSegment(SegmentTypes.Air, 1);
            inboundFlight = segment.getSelectedFlight();
        }
        if (searchTypes.equals(SearchTypes.ReturnFlightWithHotel) || searchTypes.equals(SearchTypes.HotelOnly)) {
            QBSegmentHotel segment = (QBSegmentHotel) bookingParameter.getSegment(SegmentTypes.Hotel, 0);
            hotel = segment.getSelectedHotel();
        }

        // Starts the additional data and authorizers requests; their callbacks update the adapter
        // and the next button built in onCreateView.
        getAdditionalData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(R.string.book_trip_title_4);

        // The view is inflated once and cached, so a later onCreateView call, such as when the
        // fragment comes back from the back stack, reuses the same list, adapter and button
        // listener.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.qb_search_stage_4, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

            LinearLayoutManager layoutManager = new LinearLayoutManager(that, LinearLayoutManager.VERTICAL, false);
            layoutManager.setSmoothScrollbarEnabled(true);
            recyclerView.setLayoutManager(layoutManager);

            nextButton = (Button) rootView.findViewById(R.id.next_button);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moveNext();
                }
            });

            confirmAdapter = new BookingConfirmAdapter(getActivity());
            confirmAdapter.setOnItemClickListener(BookTripFragmentStep4.this);
            recyclerView.setAdapter(confirmAdapter);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records this screen as step index 3 in the state shared with the base fragment.
        currentBookTripStep = 3;
        // The label stays "next step" while additional data is not loaded yet or any check item
        // remains, and becomes "confirm booking" only when data is loaded and the list is empty.
        // For example, coming back after finishing every check gives non-null data and size 0, so
        // the button reads confirm booking.
        if (bookingParameter.additionalData == null || bookingParameter.getCheckItems().size() > 0)
            nextButton.setText(R.string.book_trip_next_step);
        else
            nextButton.setText(R.string.book_trip_confirm_booking);
        // Rebinds the list so it shows any changes made on the check item screens.
        confirmAdapter.setData(bookingParameter);
    }

    @Override
    public void onItemClick(View view) {
        // Only the potential savings row is handled; taps on other views do nothing.
        if (view.getId() == R.id.potential_savings_layout) {
            Fragment fragment = PotentialSavingsFragment.newInstance(bookingParameter);
            replaceFragment(fragment, getString(R.string.book_trip_potential_savings_title), true, true);
            return;
        }
    }

    @Override
    public void onCheckItemClick(View view, BookingCheckItem item) {
        // A row with no check item is ignored.
        if (item == null)
            return;

        // Items not matched below keep the default of true. A completed item opens the check list
        // with only that item so the user can revisit it; an incomplete one runs moveNext over
        // every outstanding item. For example, tapping Approver after an approver is chosen opens
        // [Approver], but before one is chosen it opens the full outstanding list.
        boolean completed = true;
        if (item.equals(BookingCheckItem.PaymentOption))
            completed = bookingParameter.isSelectedPaymentOption();
        else if (item.equals(BookingCheckItem.BreakPolicy))
            completed = bookingParameter.checkedBreakPolicy();
        else if (item.equals(BookingCheckItem.Approver))
            completed = bookingParameter.isSelectedApprover();
        else if (item.equals(BookingCheckItem.Consultant))
            completed = bookingParameter.isSelectedConsultant();
        else if (item.equals(BookingCheckItem.CustomFields))
            completed = bookingParameter.isCompletedCustomField();
        else if (item.equals(BookingCheckItem.AcceptFareRules))
            completed = bookingParameter.acceptedFareRules;

        bookingParameter.getCheckItems();

        if (completed) {
            List<BookingCheckItem> checkItemList = new ArrayList<>();
            checkItemList.add(item);
            moveCheckList(checkItemList);
        }
        else
            moveNext();
    }

    /**
     * Uses the check items that are still outstanding at the moment of the call.
     */
    private void moveNext() {
        moveNext(bookingParameter.getCheckItems());
    }

    /**
     * The booking is posted only when the given list is empty; otherwise the check list screen is
     * opened with those items.
     */
    private void moveNext(List<BookingCheckItem> checkItems) {
        if (checkItems.size() > 0) {
            moveCheckList(checkItems);
        }
        else {
            postBooking();
        }
    }

    /**
     * Handles only the CreditCardDeclined and CardholderNameInvalid codes, compared
     * case-insensitively with the enum names, and returns true so the caller skips its default
     * handling; any other error or a null code returns false.
     */
    private boolean processErrorResponse(String message, ErrorResponse errorResponse) {
        if (errorResponse != null && errorResponse.code != null &&
                (errorResponse.code.equalsIgnoreCase(QBErrorTypes.CreditCardDeclined.toString()) || errorResponse.code.equalsIgnoreCase(QBErrorTypes.CardholderNameInvalid.toString()))) {
            // Prefers the friendly message and falls back to the raw message when the friendly one
            // is empty.
            String detailMessage = UtilsText.isEmpty(errorResponse.friendlyMessage) ? errorResponse.message : errorResponse.friendlyMessage;
            UtilsApp.buildAlertDialog(getActivity(), getString(R.string.alert_error), detailMessage)
                    .setNegativeButton(R.string.alert_close, new CancelDialogClickListener())
                    .setPositiveButton(R.string.book_trip_btn_select_payment, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Builds payment check items from the selected credit card options:
                            // Air with segmentId 1 maps to outbound, any other Air id to inbound,
                            // and Hotel to the hotel option. For example, selected cards on Air
                            // segment 1 and the hotel give [OutboundPaymentOption,
                            // HotelPaymentOption]. If nothing matches, the list is empty and
                            // moveNext posts the booking again at once.
                            List<BookingCheckItem> checkItems = new ArrayList<>();
                            List<PaymentOptionResponse> paymentOptions = bookingParameter.getPaymentOptions();
                            for (PaymentOptionResponse paymentOption : paymentOptions) {
                                if (!paymentOption.selected)
                                    continue;
                                if (!PaymentMethodTypes.CreditCard.equals(paymentOption.paymentMethodType))
                                    continue;

                                if (SegmentTypes.Air.equals(paymentOption.segmentType)) {
                                    if (paymentOption.segmentId == 1)
                                        checkItems.add(BookingCheckItem.OutboundPaymentOption);
                                    else
                                        checkItems.add(BookingCheckItem.InboundPaymentOption);
                                }
                                else if (SegmentTypes.Hotel.equals(paymentOption.segmentType)) {
                                    checkItems.add(BookingCheckItem.HotelPaymentOption);
                                }
                            }
                            moveNext(checkItems);
                        }
                    })
                    .show();
            // Signals the error as handled because the dialog above was shown.
            return true;
        }
        return false;
    }

    /**
     * Dismisses the dialog but keeps the reference, so later calls dismiss the same dialog again.
     */
    private void removeIndicator() {
        if (indicatorDialog != null)
            indicatorDialog.dismiss();
        return;
    }

    /**
     * Additional data is cleared before the request, so the button label logic treats it as not
     * loaded until a response arrives.
     */
    private void getAdditionalData() {
        showProgress(true);
        bookingParameter.setAdditionalData(null);

        GetAdditionalDataListener listener = new GetAdditionalDataListener();
        // Wrapping the call in just(true).flatMap defers the API request until subscription; the
        // disposable is handed to the base fragment through addDisposable.
        addDisposable(
                Observable.just(true)
                        .flatMap(o -> ApiClient.getApiService().getItineraryAdditionalData(bookingParameter.itineraryId))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                result -> listener.onRequestSuccess(result),
                                listener::onRequestFailure
                        )
        );
    }

    class GetAdditionalDataListener {
        public void onRequestSuccess(AdditionalDataGetResponse response) {
            // Stores the data and refreshes the list, then chains the authorizers request; the
            // progress stays shown until that request finishes.
            bookingParameter.setAdditionalData(response);
            confirmAdapter.setData(bookingParameter);

            getAdditionalAuthorizers();
        }

        /**
         * On failure the authorizers are never requested; card errors still get the payment
         * reselection dialog.
         */
        public void onRequestFailure(Throwable throwable) {
            showProgress(false);
            UtilsApp.processErrorResponse(getActivity(), throwable, true, new ErrorHandler() {
                @Override
                public boolean onError(String message, ErrorResponse errorResponse) {
                    return processErrorResponse(message, errorResponse);
                }
            });
        }
    }

    /**
     * Requests the authorisers for the itinerary with null for the two extra arguments.
     */
    private void getAdditionalAuthorizers() {
        showProgress(true);
        GetAdditionalAuthorizersListener listener = new GetAdditionalAuthorizersListener();
        addDisposable(
                Observable.just(true)
                        .flatMap(o -> ApiClient.getApiService().getItineraryAdditionalDataAuthorisers(bookingParameter.itineraryId, null, null))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                result -> listener.onRequestSuccess(result),
                                listener::onRequestFailure
                        )
        );
    }

    private class GetAdditionalAuthorizersListener {

        public void onRequestSuccess(AdditionalAuthorizersGetResponse response) {
            // After storing the approvers, the label switches to confirm booking only when no
            // check item is outstanding; this is the success point where progress is hidden.
            bookingParameter.setApprovers(response);
            List<BookingCheckItem> checkItems = bookingParameter.getCheckItems();
            if (checkItems.size() == 0) {
                nextButton.setText(R.string.book_trip_confirm_booking);
            }
            showProgress(false);
        }

        /**
         * Uses no custom handler, so card errors here get only the default handling from UtilsApp.
         */
        public void onRequestFailure(Throwable throwable) {
            showProgress(false);
            UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
            Log.e(getClass().getName(), " onRequestFailure");
        }
    }

    /**
     * Issues one status request per call; further polling is scheduled from the success callback.
     */
    private void getBookingStatus() {
        GetBookingStatusRequestListener listener = new GetBookingStatusRequestListener();
        addDisposable(
                Observable.just(true)
                        .flatMap(o -> ApiClient.getApiService().getItineraryBookingStatus(bookingParameter.itineraryId))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                result -> listener.onRequestSuccess(result),
                                listener::onRequestFailure
                        )
        );
    }

    class GetBookingStatusRequestListener {
        public void onRequestSuccess(ItinerarySubmissionStatusResponse statusResponse) {
            // Complete moves on to fetching the booking, Submitting or Unknown retries after 3000
            // ms, and every other status, NotStarted included, ends the flow with an alert. The
            // indicator stays visible while polling.
            if (statusResponse.status == ItinerarySubmissionStatus.Complete) {
                getBooking();
            }
            else if (statusResponse.status != ItinerarySubmissionStatus.NotStarted &&
                    (statusResponse.status == ItinerarySubmissionStatus.Submitting || statusResponse.status == ItinerarySubmissionStatus.Unknown)) {
                // Poll again while the submission is still in progress
                Handler handler = new Handler();
                // The Handler is bound to the looper of the thread running this callback, and the
                // retry repeats with no upper limit while the status stays in progress.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getBookingStatus();
                    }
                }, 3000);
            }
            else {
                removeIndicator();
                // Shows the status enum's string form as the alert text.
                UtilsApp.buildAlertDialog(getActivity(), getString(R.string.alert_error), String.valueOf(statusResponse.status))
                        .setNegativeButton(R.string.alert_close, new CancelDialogClickListener())
                        .show();
            }
        }

        public void onRequestFailure(Throwable throwable) {
            removeIndicator();
            UtilsApp.processErrorResponse(getActivity(), throwable, true, new ErrorHandler() {
                @Override
                public boolean onError(String message, ErrorResponse errorResponse) {
                    return processErrorResponse(message, errorResponse);
                }
            });
        }
    }

    /**
     * Fetches the booking post response for the itinerary; its booking id drives the final
     * request.
     */
    private void getBooking() {
        GetBookingRequestListener listener = new GetBookingRequestListener();
        addDisposable(
                Observable.just(true)
                        .flatMap(o -> ApiClient.getApiService().getItineraryBooking(bookingParameter.itineraryId))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                result -> listener.onRequestSuccess(result),
                                listener::onRequestFailure
                        )
        );
    }

    class GetBookingRequestListener {
        public void onRequestSuccess(BookingPostResponse postResponse) {
            // Warnings are kept on the booking parameter so the result built later can carry them.
            bookingParameter.setWarnings(postResponse.warnings);

            getTravelBooking(postResponse.bookingId);
        }

        public void onRequestFailure(Throwable throwable) {
            removeIndicator();
            UtilsApp.processErrorResponse(getActivity(), throwable, true, new ErrorHandler() {
                @Override
                public boolean onError(String message, ErrorResponse errorResponse) {
                    return processErrorResponse(message, errorResponse);
                }
            });
        }
    }

    /**
     * Loads the full booking by the id returned from the itinerary booking call.
     */
    private void getTravelBooking(int bookingId) {
        GetTravelBookingRequestListener listener = new GetTravelBookingRequestListener();
        addDisposable(
                Observable.just(true)
                        .flatMap(o -> ApiClient.getApiService().getBooking(bookingId))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                result -> listener.onRequestSuccess(result),
                                listener::onRequestFailure
                        )
        );
    }

    class GetTravelBookingRequestListener {
        public void onRequestSuccess(Booking booking) {
            // Gathers the id, segments, name, booking and stored warnings into the result passed
            // to the success screen.
            BookingResult bookingResult = new BookingResult();
            bookingResult.bookingId = booking.id;
            bookingResult.searchTypes = bookingParameter.getSearchTypes();
            bookingResult.segments = booking.segments;

            bookingResult.tripTitle = booking.name;
            bookingResult.booking = booking;
            bookingResult.warnings = bookingParameter.getWarnings();

            String departDate = "";
            String returnDate = "";
            // Hotel-only trips format the check-in and check-out millisecond values with the
            // simple format; other trips format the local departure time of each flight with the
            // compressed format, and the inbound departure serves as the return date.
            boolean isHotelOnly = bookingParameter.getSearchTypes().equals(SearchTypes.HotelOnly);
            if (isHotelOnly) {
                departDate = UtilsApp.dtfDateSimple.print(bookingParameter.checkInDate.longValue());
                returnDate = UtilsApp.dtfDateSimple.print(bookingParameter.checkOutDate.longValue());
            }
            else {
                if (outboundFlight != null && outboundFlight.departDateTime != null) {
                    DateTime departDateTime = new DateTime(outboundFlight.departDateTime.getLocal());
                    departDate = UtilsApp.dtfDateCompressed.print(departDateTime);
                }
                if (inboundFlight != null && inboundFlight.departDateTime != null) {
                    DateTime departDateTime = new DateTime(inboundFlight.departDateTime.getLocal());
                    returnDate = UtilsApp.dtfDateCompressed.print(departDateTime);
                }
            }

            // Joins both dates with " - " only when a return date exists; a one-way trip shows
            // just the outbound date.
            if (!UtilsText.isEmpty(returnDate))
                bookingResult.tripDuration = departDate + " - " + returnDate;
            else
                bookingResult.tripDuration = departDate;

            // The success screen starts for a result under BOOKING_SUCCESS_REQUEST only while the
            // activity reference is set, but the booking is recorded below in either case.
            if (that != null) {
                Intent intent = new Intent(that, BookingSuccessActivity.class);
                intent.putExtra("booking_result", bookingResult);
                that.startActivityForResult(intent, Const.Keys.BOOKING_SUCCESS_REQUEST);
            }

            AppApplication.addBooking(booking);

            // The indicator is dismissed through postAction instead of directly, after the success
            // screen launch has been requested.
            postAction(new Runnable() {
                @Override
                public void run() {
                    removeIndicator();
                }
            });
        }

        public void onRequestFailure(Throwable throwable) {
            removeIndicator();
            UtilsApp.processErrorResponse(getActivity(), throwable, true, new ErrorHandler() {
                @Override
                public boolean onError(String message, ErrorResponse errorResponse) {
                    return processErrorResponse(message, errorResponse);
                }
            });
        }
    }

    /**
     * Builds the indicator text with the same search type branching as onCreate; Unknown, or a
     * type matched by no branch, gives an empty string.
     */
    private String makeSearchDescription() {
        String departName = bookingParameter.getDepartureName();
        String destName = bookingParameter.getDestinationName();
        SearchTypes searchTypes = bookingParameter.getSearchTypes();

        String departDate = "";
        String returnDate = "";
        String message = "";

        // For example, ReturnFlight gives departure name, destination name, outbound date and
        // inbound date to its string resource; a missing flight or departure time leaves that date
        // empty.
        if (!searchTypes.equals(SearchTypes.Unknown) && !searchTypes.equals(SearchTypes.HotelOnly)) {
            if (outboundFlight != null && outboundFlight.departDateTime != null) {
                DateTime departDateTime = new DateTime(outboundFlight.departDateTime.getLocal());
                departDate = UtilsApp.dtfDateSimple.print(departDateTime);
            }
        }

        if (searchTypes.equals(SearchTypes.ReturnFlight) || searchTypes.equals(SearchTypes.ReturnFlightWithHotel)) {
            if (inboundFlight != null && inboundFlight.departDateTime != null) {
                DateTime departDateTime = new DateTime(inboundFlight.departDateTime.getLocal());
                returnDate = UtilsApp.dtfDateSimple.print(departDateTime);
            }
        }

        if (searchTypes.equals(SearchTypes.ReturnFlight)) {
            message = getString(R.string.book_trip_confirm_return_flight, departName, destName, departDate, returnDate);
        }
        else if (searchTypes.equals(SearchTypes.OneWayFlight)) {
            message = getString(R.string.book_trip_confirm_oneway_flight, departName, destName, departDate);
        }
        else if (searchTypes.equals(SearchTypes.ReturnFlightWithHotel)) {
            // Both hotel branches read hotel.name.name, relying on the hotel picked in onCreate.
            message = getString(R.string.book_trip_confirm_return_with_hotel, departName, destName, departDate, returnDate, hotel.name.name, String.valueOf(bookingParameter.numberOfNights));
        }
        else if (searchTypes.equals(SearchTypes.HotelOnly)) {
            // Hotel-only trips take their dates from the check-in and check-out values instead of
            // flights.
            departDate = UtilsApp.dtfDateSimple.print(bookingParameter.checkInDate.longValue());
            returnDate = UtilsApp.dtfDateSimple.print(bookingParameter.checkOutDate.longValue());
            message = getString(R.string.book_trip_confirm_hotel_only, hotel.name.name, String.valueOf(bookingParameter.numberOfNights), departDate, returnDate);
        }

        return message;
    }

    /**
     * The indicator cannot be cancelled, so it stays up through submission and polling until a
     * later success or failure dismisses it.
     */
    private void postBooking() {
        indicatorDialog = new BookingIndicatorDialog(getActivity());
        indicatorDialog.setDescription(R.string.indicator_ball_pulse_label);
        indicatorDialog.setIndicatorStyle(IndicatorStyle.STYLE_5_BALL_PULSE);
        indicatorDialog.setCancelable(false);
        String message = makeSearchDescription();
        indicatorDialog.setMessage(message);

        indicatorDialog.setVisibility(View.VISIBLE);
        indicatorDialog.show();

        PostBookingRequestListener listener = new PostBookingRequestListener();
        // Posts the built booking request object for the itinerary; the response body is not used.
        addDisposable(
                Observable.just(true)
                        .flatMap(o -> ApiClient.getApiService().postItineraryBooking(bookingParameter.itineraryId, bookingParameter.getBookingReqObj()))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                result -> listener.onRequestSuccess(),
                                listener::onRequestFailure
                        )
        );
    }

    class PostBookingRequestListener {
        /**
         * A successful post only starts status polling; the indicator stays up.
         */
        public void onRequestSuccess() {
            getBookingStatus();
        }

        /**
         * Dismisses the indicator and passes the error through the card error handling shared with
         * the other stages.
         */
        public void onRequestFailure(Throwable throwable) {
            removeIndicator();
            UtilsApp.processErrorResponse(getActivity(), throwable, true, new ErrorHandler() {
                @Override
                public boolean onError(String message, ErrorResponse errorResponse) {
                    return processErrorResponse(message, errorResponse);
                }
            });
        }
    }
}
