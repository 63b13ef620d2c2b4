/*
 * Drives the third quick-booking screen, where the traveller confirms an outbound flight, an
 * inbound flight and a hotel, each shown in its own QBItemSegmentView that is built only when the
 * search type includes that segment. The next button runs lead-time and connection-time checks,
 * then patchItinerarySegment sends the chosen fares and rate, and the patch listener copies the
 * server's results into bookingParameter before step four opens, first warning about any price
 * change. A hotel re-search, started by a local broadcast, patches the itinerary, polls its search
 * status every three seconds while the indicator dialog shows, then fetches the segment and
 * refreshes the hotel view. The searchTypes field is shared state that hideHotels can downgrade to
 * a flight-only type, and it decides what every later request carries.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.AirFareSelection;
import com.melmevik.Serko.api.AirFareSelectionResult;
import com.melmevik.Serko.api.City;
import com.melmevik.Serko.api.CostCentre;
import com.melmevik.Serko.api.ErrorHandler;
import com.melmevik.Serko.api.HotelCriteria;
import com.melmevik.Serko.api.HotelRateSelection;
import com.melmevik.Serko.api.HotelSearchCriteria;
import com.melmevik.Serko.api.HotelSearchCriteriaItem;
import com.melmevik.Serko.api.Policy;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.SearchLocation;
import com.melmevik.Serko.api.SortOption;
import com.melmevik.Serko.api.enums.HotelCriteriaTypes;
import com.melmevik.Serko.api.enums.HotelSearchMode;
import com.melmevik.Serko.api.enums.QBErrorTypes;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.requests.AnalyticsReqObj;
import com.melmevik.Serko.api.requests.ItineraryPatchRequest;
import com.melmevik.Serko.api.requests.ItinerarySegmentsPatchObj;
import com.melmevik.Serko.api.responses.ErrorResponse;
import com.melmevik.Serko.api.responses.HotelSearchCriteriaGetResponse;
import com.melmevik.Serko.api.responses.ItineraryPatchResponse;
import com.melmevik.Serko.api.responses.ItinerarySearchStatusResponse;
import com.melmevik.Serko.api.responses.ItinerarySegmentGetResponse;
import com.melmevik.Serko.api.responses.ItinerarySegmentsPatchResponse;
import com.melmevik.Serko.api.responses.ItinerarySegmentsResponse;
import com.melmevik.Serko.api.responses.SortOptionsResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.dialogs.BookingIndicatorDialog;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.requests.GetItinerarySearchStatusRequest;
import com.melmevik.Serko.views.shortlistpager.QBItemSegmentView;
import com.melmevik.Serko.widget.indicator.IndicatorStyle;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Uses bookingParameter, that and currentBookTripStep without declaring them, so they are
 * inherited from BookTripBaseFragment; bookingParameter is read and changed throughout, and the
 * listeners write server results back into it.
 */
public class BookTripFragmentStep3 extends BookTripBaseFragment {

    /**
     * Inflated only on the first onCreateView, so returning to this fragment from the back stack
     * reuses the same views and segment views instead of rebuilding them.
     */
    private ViewGroup rootView;
    /**
     * Read from the "cost_centre" argument; when it is missing, onCreate pops the back stack and
     * searchTypes stays null, which makes onCreateView return no view.
     */
    private CostCentre costCentre;
    private ViewGroup outboundSegmentLayout;
    private ViewGroup inboundSegmentLayout;
    private ViewGroup hotelSegmentLayout;
    /**
     * Shown in place of the hotel layout while the hotel is removed; it holds the undo control and
     * a title naming the hotel search.
     */
    private ViewGroup removedSegmentLayout;

    private QBItemSegmentView outboundSegmentView;
    private QBItemSegmentView inboundSegmentView;
    private ViewGroup titleRemoveLayout;
    private QBItemSegmentView hotelSegmentView;

    /**
     * Starts as bookingParameter's search type but hideHotels changes it to ReturnFlight or
     * OneWayFlight while the hotel is removed; patchItinerarySegment, sendGAFlightsBooked and the
     * patch listener all branch on it.
     */
    public SearchTypes searchTypes;
    /**
     * Shared by the outbound and inbound lists and replaced each time GetSortOptionsListener
     * receives air options.
     */
    public List<SortOption> sortOptionsAir = new ArrayList<>();
    public List<SortOption> sortOptionsHotel = new ArrayList<>();
    /**
     * Created and registered with LocalBroadcastManager in onAttach and unregistered and cleared
     * in onDetach, so at most one receiver from this fragment is registered at a time.
     */
    private BroadcastReceiver mReceiver;
    private ViewGroup titleUndoLayout;
    /**
     * A fresh dialog is made by each patchItinerary call; the status and segment listeners hide
     * it, and whether it is still showing decides whether polling carries on.
     */
    private BookingIndicatorDialog indicatorDialog;
    /**
     * Its activityId, a random UUID made per hotel search, is sent with the patch, status and
     * segment requests so the three calls share one identifier.
     */
    private AnalyticsReqObj analyticsSearchReqObj;

    /**
     * Only "cost_centre" is read back inside this class; "booking_params" is stored beside it for
     * the base fragment's use.
     */
    public static Fragment newInstance(BookingParameter bookingParams, CostCentre costCentre) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("booking_params", bookingParams);
        arguments.putSerializable("cost_centre", costCentre);
        BookTripFragmentStep3 fragment = new BookTripFragmentStep3();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        that = getActivity();

        // restore arguments
        if (getArguments() != null) {
            costCentre = (CostCentre) getArguments().getSerializable("cost_centre");
        }

        // Without a cost centre the screen cannot search hotels, so it leaves at once; returning
        // also skips setting searchTypes.
        if (costCentre == null) {
            popBackStack();
            return;
        }

        // Copied from bookingParameter so later removal of the hotel can change this fragment's
        // type without touching the stored one.
        searchTypes = bookingParameter.getSearchTypes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Covers the early exit in onCreate: with no search type there is nothing to draw.
        if (searchTypes == null) {
            return null;
        }
        // Records this screen's step index in the base class for shared step handling.
        currentBookTripStep = 2;
        setTitleText(R.string.book_trip_title_3);

        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.qb_search_stage_3, container, false);

            outboundSegmentLayout = (ViewGroup) rootView.findViewById(R.id.outbound_segment_layout);
            inboundSegmentLayout = (ViewGroup) rootView.findViewById(R.id.inbound_segment_layout);
            hotelSegmentLayout = (ViewGroup) rootView.findViewById(R.id.hotel_segment_layout);

            removedSegmentLayout = (ViewGroup) rootView.findViewById(R.id.removed_segment_layout);

            // Outbound Segment.
            if (!searchTypes.equals(SearchTypes.Unknown) && !searchTypes.equals(SearchTypes.HotelOnly)) {
                outboundSegmentView = new QBItemSegmentView(this, inflater, outboundSegmentLayout, QBItemSegmentView.QBSegmentType.OUTBOUND, bookingParameter, null);
            } else {
                outboundSegmentLayout.setVisibility(View.GONE);
            }

            // Inbound Segment.
            if (searchTypes.equals(SearchTypes.ReturnFlight) || searchTypes.equals(SearchTypes.ReturnFlightWithHotel)) {
                inboundSegmentView = new QBItemSegmentView(this, inflater, inboundSegmentLayout, QBItemSegmentView.QBSegmentType.INBOUND, bookingParameter, null);
            } else {
                inboundSegmentLayout.setVisibility(View.GONE);
            }

            // Hotel Segment.
            if (searchTypes.equals(SearchTypes.HotelOnly) || searchTypes.equals(SearchTypes.ReturnFlightWithHotel) || searchTypes.equals(SearchTypes.OneWayFlightWithHotel)) {
                hotelSegmentView = new QBItemSegmentView(this, inflater, hotelSegmentLayout, QBItemSegmentView.QBSegmentType.HOTEL, bookingParameter, bookingParameter.getDestinationName());
                titleRemoveLayout = (LinearLayout) rootView.findViewById(R.id.title_remove_layout);

                // if it is a hotel only booking, you can't remove the hotel
                if (searchTypes.equals(SearchTypes.HotelOnly)) {
                    titleRemoveLayout.setVisibility(View.GONE);
                } else {
                    // remove hotel listeners
                    titleRemoveLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideHotels(true);
                        }
                    });
                    titleUndoLayout = (LinearLayout) removedSegmentLayout.findViewById(R.id.title_undo_layout);
                    titleUndoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideHotels(false);
                        }
                    });

                    // Reapplies the removal state saved on bookingParameter, which also resets
                    // searchTypes to match the visible layouts.
                    hideHotels(bookingParameter.hideHotels);
                }

                // Builds the label for the removed-hotel row from the search mode: Address uses a
                // fixed phrase, Office names the criteria item and any other mode names the
                // destination, all in upper case.
                final String title;
                if (bookingParameter.getHotelSearchMode() == HotelSearchMode.Address) {
                    title = getString(R.string.book_trip_hotel_title_near_address).toUpperCase();
                } else if (bookingParameter.getHotelSearchMode() == HotelSearchMode.Office) {
                    title = getString(R.string.book_trip_hotel_title_near, bookingParameter.getHotelCriteria().getCriteriaItem().name).toUpperCase();
                } else {
                    title = getString(R.string.book_trip_hotel_title_in, bookingParameter.getDestinationName()).toUpperCase();
                }
                ((TextView) removedSegmentLayout.findViewById(R.id.title_text)).setText(title);
            }
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button is wired on each onViewCreated, because the reused rootView still needs a
        // listener after the view is attached again.
        final Button nextButton = (Button) rootView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HotelOnly has no flights to check, so it patches at once; for Unknown neither
                // branch runs and the button does nothing.
                if (searchTypes.equals(SearchTypes.HotelOnly)) {
                    patchItinerarySegment();
                } else if (outboundSegmentView != null) {
                    // Only show alerts if outbound flight has been enabled.
                    if (outboundSegmentView != null && !((QBItemFlight) outboundSegmentView.mItemsShortList.get(outboundSegmentView.getCurrentItem())).leadTimeOk) {
                        leadTimeDialog();
                    } else if (inboundSegmentView != null && !((QBItemFlight) inboundSegmentView.mItemsShortList.get(inboundSegmentView.getCurrentItem())).leadTimeOk) {
                        leadTimeDialog();
                    } else {
                        samedayDepartureCheck();
                    }
                }
            }
        });

        // if no items are available
        if (searchTypes.equals(SearchTypes.HotelOnly)) {
            if (hotelSegmentView.mShortListItemCount == 0) {
                nextButton.setEnabled(false);
                showAlertUnavailable(getString(R.string.book_trip_hotel_unavailable), getString(R.string.book_trip_no_avaiable_hotels));
            }
        } else if (searchTypes.equals(SearchTypes.OneWayFlight) || searchTypes.equals(SearchTypes.OneWayFlightWithHotel)) {
            if (outboundSegmentView.mShortListItemCount == 0) {
                nextButton.setEnabled(false);
                showAlertUnavailable(getString(R.string.book_trip_flight_unavailable), getString(R.string.book_trip_no_avaiable_flights));
            }
        } else if (searchTypes.equals(SearchTypes.ReturnFlight) || searchTypes.equals(SearchTypes.ReturnFlightWithHotel)) {
            if (outboundSegmentView.mShortListItemCount == 0 || inboundSegmentView.mShortListItemCount == 0) {
                nextButton.setEnabled(false);
                showAlertUnavailable(getString(R.string.book_trip_flight_unavailable), getString(R.string.book_trip_no_avaiable_flights));
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The null check stops a second registration when onAttach runs again before onDetach has
        // cleared the receiver.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_SEARCH_HOTEL reruns the hotel search for the hotel segment, while
                    // ACTION_VIEW_SEARCH_HOTEL opens the criteria screen for the current policy;
                    // both need hotelSegmentView or bookingParameter's policy to exist.
                    if (intent.getAction().equals("ACTION_SEARCH_HOTEL")) {
                        patchItinerary(bookingParameter.itineraryId, hotelSegmentView.mSegmentId);

                    } else if (intent.getAction().equals("ACTION_VIEW_SEARCH_HOTEL")) {
                        viewHotelSearch(bookingParameter.findPolicyById(bookingParameter.policyId));
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_SEARCH_HOTEL");
            filter.addAction("ACTION_VIEW_SEARCH_HOTEL");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Each segment view that was built releases its observable, since one-way and hotel-only
        // screens leave some views null.
        if (outboundSegmentView != null) {
            outboundSegmentView.unregisterObservable();
        }
        if (inboundSegmentView != null) {
            inboundSegmentView.unregisterObservable();
        }
        if (hotelSegmentView != null) {
            hotelSegmentView.unregisterObservable();
        }

        // Clearing the field after unregistering lets the next onAttach register a new receiver.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Toggles between the hotel layout and the removed-hotel row and keeps searchTypes in step:
     * removing the hotel from ReturnFlightWithHotel gives ReturnFlight, any other type gives
     * OneWayFlight, and undo restores bookingParameter's type. It is wired only when the search is
     * not HotelOnly.
     */
    private void hideHotels(boolean hideHotels) {
        this.hotelSegmentLayout.setVisibility(hideHotels ? View.GONE : View.VISIBLE);
        this.removedSegmentLayout.setVisibility(hideHotels ? View.VISIBLE : View.GONE);

        if (hideHotels == false) {
            this.searchTypes = bookingParameter.getSearchTypes();
        } else {
            if (bookingParameter.getSearchTypes().equals(SearchTypes.ReturnFlightWithHotel)) {
                this.searchTypes = SearchTypes.ReturnFlight;
            } else {
                this.searchTypes = SearchTypes.OneWayFlight;
            }
        }
    }

    /**
     * A one-way trip has nothing to compare and patches at once. For a return trip the outbound
     * arrival is compared with the inbound departure: arrival 10:00 and departure 09:00 overlap
     * and block the booking; arrival 10:00 and departure 11:30 fall inside two hours, so a warning
     * lets the traveller continue or change; departure 12:00 is not after 12:00 and passes
     * straight through.
     */
    private void samedayDepartureCheck() {
        if (inboundSegmentView == null) {
            patchItinerarySegment();
        } else {
            QBItemFlight outboundFlight = (QBItemFlight) outboundSegmentView.mItemsShortList.get(outboundSegmentView.getCurrentItem());
            QBItemFlight inboundFlight = (QBItemFlight) inboundSegmentView.mItemsShortList.get(inboundSegmentView.getCurrentItem());

            // Both times use the local value of each flight, so the comparison is in each
            // airport's local clock.
            DateTime arrive = new DateTime(outboundFlight.arriveDateTime.getLocal());
            DateTime depart = new DateTime(inboundFlight.departDateTime.getLocal());

            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            if (arrive.isAfter(depart)) {
                builder.setTitle(getString(R.string.book_trip_flights_overlap_title)).setMessage(getString(R.string.book_trip_flights_overlap_text)).setNegativeButton(getString(R.string.alert_ok), new CancelDialogClickListener());
                builder.show();
            } else if (arrive.plusHours(2).isAfter(depart)) {
                // Only the positive button continues to the patch; the negative one just closes
                // the dialog so another flight can be chosen.
                builder.setTitle(getString(R.string.alert_title_warning)).setMessage(getString(R.string.book_trip_flights_2h_overlap_text)).setNegativeButton(getString(R.string.book_trip_flights_2h_overlap_change), new CancelDialogClickListener()).setPositiveButton(getString(R.string.book_trip_flights_2h_overlap_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        patchItinerarySegment();
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                patchItinerarySegment();
            }
        }
    }

    /**
     * Step four gets a clone of bookingParameter with this fragment's possibly downgraded search
     * type, so a removed hotel leads to a flight-only booking there.
     */
    private void moveNextFragment() {
        final BookingParameter bookingParams = (BookingParameter) bookingParameter.clone();
        bookingParams.setSearchTypes(searchTypes);

        if (searchTypes.equals(SearchTypes.ReturnFlightWithHotel)) {
            // A with-hotel type can still lack a selected hotel, for example when the hotel list
            // had no selection at patch time, so the type is lowered to match what is booked.
            QBSegmentHotel hotelSegment = (QBSegmentHotel) bookingParameter.getSegment(SegmentTypes.Hotel, 0);
            if (hotelSegment == null || (hotelSegment.getSelectedHotel() == null)) {
                // Without a selected hotel the booking becomes a return flight
                bookingParams.setSearchTypes(SearchTypes.ReturnFlight);
            }
        } else if (searchTypes.equals(SearchTypes.OneWayFlightWithHotel)) {
            QBSegmentHotel hotelSegment = (QBSegmentHotel) bookingParameter.getSegment(SegmentTypes.Hotel, 0);
            if (hotelSegment == null || (hotelSegment.getSelectedHotel() == null)) {
                // Without a selected hotel the booking becomes a one way flight
                bookingParams.setSearchTypes(SearchTypes.OneWayFlight);
            }
        }

        replaceFragment(BookTripFragmentStep4.newInstance(bookingParams), getString(R.string.book_trip_title_4), true, true);
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so the traveller must choose:
     * abandon returns home and search again pops back to the previous step.
     */
    private void showAlertUnavailable(final String title, final String message) {
        UtilsApp.buildAlertDialog(getActivity(), title, message).setCancelable(false).setNegativeButton(R.string.book_trip_abandon_booking, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoHome();
            }
        }).setPositiveButton(R.string.book_trip_search_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                popBackStack();
            }
        }).show();
    }

    /**
     * Shown when the patch reports a changed fare; the negative button only closes the dialog,
     * leaving the traveller on this screen, while continue goes on to step four with the new fares
     * already stored.
     */
    private void showAlertPriceChanged(final String message) {
        UtilsApp.buildAlertDialog(
                getActivity(),
                getString(R.string.book_trip_fare_change),
                message
        )
                .setNegativeButton(R.string.book_trip_choose_another_flight, new CancelDialogClickListener())
                .setPositiveButton(R.string.book_trip_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveNextFragment();
                    }
                }).show();
    }

    /**
     * The button has no action of its own; the dialog simply closes and the traveller stays on
     * this screen to pick a fare.
     */
    private void showAlertNoSelectedFares() {
        UtilsApp.buildAlertDialog(getActivity(), R.string.alert_title_warning, R.string.error_no_selected_fares).setCancelable(false).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Opens the full list for one segment, passing its items, the sort options for its kind, its
     * segment id and its observable, so the list fragment and this segment view share change
     * notifications.
     */
    public void openListFragment(QBItemSegmentView.QBSegmentType segmentType) {
        showProgress(false);
        if (segmentType == QBItemSegmentView.QBSegmentType.OUTBOUND) {
            replaceFragment(BookTripAirListFragment.newInstance(outboundSegmentView.mItemsAll, sortOptionsAir, bookingParameter, outboundSegmentView.mSegmentId, outboundSegmentView.mObservable), null, true, true);

        } else if (segmentType == QBItemSegmentView.QBSegmentType.INBOUND) {
            replaceFragment(BookTripAirListFragment.newInstance(inboundSegmentView.mItemsAll, sortOptionsAir, bookingParameter, inboundSegmentView.mSegmentId, inboundSegmentView.mObservable), null, true, true);

        } else if (segmentType == QBItemSegmentView.QBSegmentType.HOTEL) {
            replaceFragment(BookTripHotelsFragment.newInstance(hotelSegmentView.mItemsAll, sortOptionsHotel, bookingParameter, hotelSegmentView.mSegmentId, hotelSegmentView.mObservable), null, true, true);
        }
    }

    /**
     * The call button dials the travel manager's phone from the profile, or an empty number when
     * there is no profile or manager; dismiss only closes.
     */
    private void leadTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());

        builder.setTitle(getString(R.string.book_trip_lead_time_title)).setMessage(getString(R.string.book_trip_lead_time_text)).setNegativeButton(getString(R.string.alert_dismiss), new CancelDialogClickListener()).setPositiveButton(getString(R.string.book_trip_lead_time_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                final String managerPhone = AppApplication.getProfile() != null && AppApplication.getProfile().travelManager != null ? AppApplication.getProfile().travelManager.phone : "";
                UtilsApp.makePhoneCall(that, managerPhone);
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Construct HotelCriteria object used for patchItinerary call
     *
     * @return HotelCriteria object
     */
    private HotelCriteria makeHotelCriteria() {
        final City destination = bookingParameter.getDestination();
        final int numberOfNights = bookingParameter.numberOfNights;
        final Long checkInDate = bookingParameter.checkInDate;
        final Long checkOutDate = bookingParameter.checkOutDate;
        final CostCentre costCentre = bookingParameter.getCostCentre();
        final Policy policy = costCentre.findPolicyById(bookingParameter.policyId);
        final Integer maxHotelNights = costCentre.maximumNightsHotelStay;

        // only build criteria when the policy allows a hotel for this number of nights
        HotelCriteria hotelCriteria = null;
        if (policy != null && policy.hotel && numberOfNights > 0 && (maxHotelNights == null || numberOfNights <= maxHotelNights)) {
            hotelCriteria = new HotelCriteria();
            hotelCriteria.checkinDate = UtilsApp.dtfZZ.print(checkInDate);
            hotelCriteria.checkoutDate = UtilsApp.dtfZZ.print(checkOutDate);
            hotelCriteria.cityCode = destination.code;

            // get the correct hotel search parameters
            if (policy.hotelSearchCriteria == null || policy.hotelSearchCriteria.getSearchCriteria() == null) {
                hotelCriteria.hotelCriteriaType = HotelCriteriaTypes.CityCode;
                hotelCriteria.radius = (int) policy.defaultHotelSearchRadius;
                hotelCriteria.geocode = null;
                hotelCriteria.hotelId = null;
                hotelCriteria.cityTypeCode = null;

            } else {
                final HotelSearchCriteria hotelSearchCriteriaItem = policy.hotelSearchCriteria.getSearchCriteria();
                // When stored criteria lack an item, the criteria keep only the dates and city
                // code and no search type is set.
                if (hotelSearchCriteriaItem.getCriteriaItem() != null) {
                    final HotelSearchCriteriaItem criteriaItem = hotelSearchCriteriaItem.getCriteriaItem();
                    hotelCriteria.hotelCriteriaType = hotelSearchCriteriaItem.hotelCriteriaTypes;
                    // A missing search radius is passed on as null rather than zero.
                    hotelCriteria.radius = hotelSearchCriteriaItem.searchRadius == null ? null : hotelSearchCriteriaItem.searchRadius.intValue();
                    hotelCriteria.geocode = criteriaItem.geocode;
                    hotelCriteria.hotelId = criteriaItem.hotelId;
                    hotelCriteria.cityTypeCode = criteriaItem.cityTypeCode;
                }
            }
        }
        return hotelCriteria;
    }

    /**
     * Returns hotel search criteria name.
     *
     * @param city   hotel destination
     * @param policy current selected policy
     * @return hotel search criteria name
     */
    private String makeSearchDescription(City city, Policy policy) {
        final HotelSearchCriteria sc = policy == null || policy.hotelSearchCriteria == null ? null : policy.hotelSearchCriteria.getSearchCriteria();
        final String descr;
        if (sc != null && sc.getCriteriaItem() != null) {
            HotelSearchCriteriaItem sci = sc.getCriteriaItem();
            final String firstPart;

            if (HotelSearchMode.Location.equals(sc.searchMode)) {
                firstPart = getString(R.string.book_trip_hotel_within, sc.searchRadius.intValue());
            } else if (HotelSearchMode.Address.equals(sc.searchMode)) {
                firstPart = getString(R.string.book_trip_hotel_within, sc.searchRadius.intValue());
            } else if (HotelSearchMode.HotelName.equals(sc.searchMode)) {
                firstPart = getString(R.string.book_trip_hotel_search_for);
            } else if (HotelSearchMode.HotelStayed.equals(sc.searchMode)) {
                firstPart = getString(R.string.book_trip_hotel_search_for);
            } else if (HotelSearchMode.Office.equals(sc.searchMode)) {
                firstPart = getString(R.string.book_trip_hotel_within, sc.searchRadius.intValue());
            } else {
                firstPart = "";
            }
            descr = firstPart + " " + sci.name;
        } else {
            // Without criteria the text is the radius phrase, city name and city type code; with
            // no policy the radius is 2, so a null policy gives the two-unit radius phrase
            // followed by the city name and its code.
            final String locationCityCode = city.getCityTypeCode();
            final int radius = policy == null ? 2 : (int) policy.defaultHotelSearchRadius;
            descr = getString(R.string.book_trip_hotel_within, radius) + " " + city.getName() + " - " + locationCityCode;
        }
        return descr;
    }

    /**
     * With no policy only a toast is shown. A policy that already holds search criteria opens the
     * search screen; otherwise the criteria are fetched, and the listener stores the response on
     * the policy and calls back here.
     */
    public void viewHotelSearch(Policy policy) {
        if (policy == null) {
            Toast.makeText(that, getString(R.string.book_trip_alert_select_policy), Toast.LENGTH_SHORT).show();
        } else {
            if (policy.hotelSearchCriteria != null) {
                replaceFragment(HotelSearchFragment.newInstance(costCentre, policy, false), null, true, true);
            } else {
                getHotelSearchCriteria(bookingParameter.getDestination().code, costCentre.id, policy);
            }
        }
    }

    /**
     * Any missing air fare stops here with an alert, before progress is shown or a request is
     * sent. Fares are added outbound first, then inbound, and the response listener reads them
     * back by the same index.
     */
    private void patchItinerarySegment() {
        final ItinerarySegmentsPatchObj reqObj = new ItinerarySegmentsPatchObj();

        if (!searchTypes.equals(SearchTypes.Unknown) && !searchTypes.equals(SearchTypes.HotelOnly)) {
            final AirFareSelection outboundAirFareSelection = outboundSegmentView.getSelectedFare();
            if (outboundAirFareSelection == null) {
                showAlertNoSelectedFares();
                return;
            } else {
                reqObj.airFareSelections.add(outboundAirFareSelection);
            }
            if (inboundSegmentView != null) {
                final AirFareSelection inboundAirFareSelection = inboundSegmentView.getSelectedFare();
                if (inboundAirFareSelection == null) {
                    showAlertNoSelectedFares();
                    return;
                } else {
                    reqObj.airFareSelections.add(inboundAirFareSelection);
                }
            }
        }

        // A hotel rate is sent only for a search type with a hotel, and only while the
        // hotel layout is visible. Removing the hotel therefore sends no hotel selection. When no
        // hotel item is selected the list stays empty. In every other case hotelRateSelections is
        // set to null rather than left empty.
        if ((searchTypes.equals(SearchTypes.ReturnFlightWithHotel) || searchTypes.equals(SearchTypes.OneWayFlightWithHotel) || searchTypes.equals(SearchTypes.HotelOnly)) && (hotelSegmentLayout.getVisibility() == View.VISIBLE)) {
            final QBSegmentHotel hotelSegment = (QBSegmentHotel) bookingParameter.getSegment(SegmentTypes.Hotel, 0);
            final QBItemHotel hotel = (QBItemHotel) hotelSegmentView.getSelectionItem();
            if (hotel != null) {
                final HotelRateSelection hotelRateSelection = new HotelRateSelection();
                hotelRateSelection.segmentId = hotelSegment.segmentId;
                hotelRateSelection.hotelId = hotel.hotelId;
                hotelRateSelection.rateId = hotel.getRoomRate().rateId;
                hotelRateSelection.isSelected = true;
                reqObj.hotelRateSelections.add(hotelRateSelection);
            }
        } else {
            reqObj.hotelRateSelections = null;
        }

        // The analytics events go out before the request, so they are sent even if the patch later
        // fails.
        showProgress(true);
        // send analytics of flights to GA
        sendGAFlightsBooked(searchTypes);

        // Observable.just(true).flatMap postpones building the API call until subscription, and
        // addDisposable lets the base fragment dispose of the subscription.
        final PatchItinerarySegmentRequestListener listener = new PatchItinerarySegmentRequestListener();

        addDisposable(
                Observable.just(true)
                        .flatMap(ignore -> ApiClient.getApiService().patchItinerarySegment(bookingParameter.itineraryId, reqObj))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                response -> listener.onRequestSuccess(response),
                                e -> listener.onRequestFailure(e)
                        ));
    }

    /**
     * Any path other than the hotel path fetches air sort options. The listener then either opens
     * the list straight away or first loads the segment's short list.
     */
    public void getSortOptions(QBItemSegmentView segment, boolean shortList, String path) {
        showProgress(true);

        final GetSortOptionsListener listener = new GetSortOptionsListener(segment, shortList);

        addDisposable(
                Observable.just(true)
                        .flatMap(ignore -> {
                                    if (path.equals("travel/sortOptions/hotel")) {
                                        return ApiClient.getApiService().getSortOptionsHotel();
                                    } else {
                                        return ApiClient.getApiService().getSortOptionsAir();
                                    }
                                }
                        )
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                response -> listener.onRequestSuccess(response),
                                e -> listener.onRequestFailure(e)
                        ));
    }

    /**
     * The shortList flag is passed through to the segment request with no activity id, and the
     * listener remembers which segment type asked so it can open the matching list.
     */
    private void requestShortList(QBItemSegmentView segment, boolean shortList) {
        showProgress(true);

        final GetItineraryShortListedListener listener = new GetItineraryShortListedListener(segment.mType);

        addDisposable(
                Observable.just(true)
                        .flatMap(ignore -> ApiClient.getApiService().getItinerarySegment(null, bookingParameter.itineraryId, shortList))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                response -> listener.onRequestSuccess(response),
                                e -> listener.onRequestFailure(e)
                        ));
    }

    /**
     * The policy is handed to the listener so the response can be stored on it and the search
     * screen opened.
     */
    private void getHotelSearchCriteria(String cityCode, int costCentreId, Policy policy) {
        showProgress(true);

        final GetHotelSearchCriteriaListener listener = new GetHotelSearchCriteriaListener(policy);

        addDisposable(
                Observable.just(true)
                        .flatMap(ignore -> ApiClient.getApiService().getHotelSearchCriteria(cityCode, policy.id, costCentreId))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                response -> listener.onRequestSuccess(response),
                                e -> listener.onRequestFailure(e)
                        ));
    }

    /**
     * Starts a hotel re-search: each call makes a new activity id and start time, shows a
     * cancellable indicator with the search description, and patches the itinerary with new hotel
     * criteria, which may be null when the policy does not allow this stay.
     */
    private void patchItinerary(final int itineraryId, final int segmentId) {
        // send analytics of searches to GA
        analyticsSearchReqObj = new AnalyticsReqObj();
        analyticsSearchReqObj.activityId = UUID.randomUUID().toString();
        analyticsSearchReqObj.startDateTimeUtc = UtilsApp.dtfZZ.print(new DateTime());
        final City destination = bookingParameter.getDestination();
        final Policy policy = bookingParameter.findPolicyById(bookingParameter.policyId);
        final String message = makeSearchDescription(destination, policy);

        indicatorDialog = new BookingIndicatorDialog(getActivity());
        indicatorDialog.setIndicatorStyle(IndicatorStyle.STYLE_5_BALL_PULSE);
        indicatorDialog.setDescription(R.string.indicator_search_label);
        indicatorDialog.setCancelable(true);
        indicatorDialog.setMessage(message);
        indicatorDialog.setParamsGA(analyticsSearchReqObj);
        indicatorDialog.setVisibility(View.VISIBLE);
        indicatorDialog.show();

        final ItineraryPatchRequest reqObj = new ItineraryPatchRequest();
        reqObj.hotelCriteria = makeHotelCriteria();
        // create object that is going to handle the response
        final ItineraryPatchListener listener = new ItineraryPatchListener(itineraryId, segmentId);

        addDisposable(
                Observable.just(true)
                        .flatMap(ignore -> ApiClient.getApiService().patchItinerary(analyticsSearchReqObj.activityId, itineraryId, reqObj))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                response -> listener.onRequestSuccess(response),
                                e -> listener.onRequestFailure(e)
                        ));
    }

    /**
     * Relies on analyticsSearchReqObj set by patchItinerary, so it must only run during a search
     * that patchItinerary started.
     */
    private void requestGetSearchStatus(final int itineraryId, final int segmentId) {
        final GetItinerarySearchStatusListener listener = new GetItinerarySearchStatusListener(itineraryId, segmentId);

        addDisposable(
                Observable.just(true)
                        .flatMap(ignore -> ApiClient.getApiService().getItinerarySegmentSearchStatus(analyticsSearchReqObj.activityId, itineraryId))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                response -> listener.onRequestSuccess(response),
                                e -> listener.onRequestFailure(e)
                        ));
    }

    /**
     * Fetches the searched segment under the same activity id once the status listener reports the
     * search complete.
     */
    private void reguestGetSegment(final int itineraryId, final int segmentId) {
        final GetItinerarySegmentListener listener = new GetItinerarySegmentListener();

        addDisposable(
                Observable.just(true)
                        .flatMap(ignore -> ApiClient.getApiService().getItinerarySegment(analyticsSearchReqObj.activityId, itineraryId, segmentId))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                response -> listener.onRequestSuccess(response),
                                e -> listener.onRequestFailure(e)
                        ));
    }


    /**
     * Sends one count-one event per flight leg, labelled recommended or shortlisted by whether the
     * segment view used its recommended item; hotel-only searches send no flight events.
     */
    private void sendGAFlightsBooked(SearchTypes searchType) {
        if (!searchType.equals(SearchTypes.Unknown) && !searchType.equals(SearchTypes.HotelOnly)) {
            // Outbound.
            if (outboundSegmentView.mRecommendedItemUsed) {
                UtilsApp.trackGAEvent("Mobile_Booking", "Recommended_Flight_Booked", null, 1L);
            } else {
                UtilsApp.trackGAEvent("Mobile_Booking", "Shortlisted_Flight_Booked", null, 1L);
            }

            // Inbound.
            if (inboundSegmentView != null) {
                if (inboundSegmentView.mRecommendedItemUsed) {
                    UtilsApp.trackGAEvent("Mobile_Booking", "Recommended_Flight_Booked", null, 1L);
                } else {
                    UtilsApp.trackGAEvent("Mobile_Booking", "Shortlisted_Flight_Booked", null, 1L);
                }
            }
        }

        // Hotel.
        if (searchType.equals(SearchTypes.ReturnFlightWithHotel)) {
        } else if (searchType.equals(SearchTypes.HotelOnly)) {
        }
    }


    /**
     * Handles the segment patch response; on failure it only reports the error through the shared
     * error handler.
     */
    private class PatchItinerarySegmentRequestListener {
        public void onRequestFailure(Throwable e) {
            UtilsApp.processErrorResponse(getActivity(), e, true, null);
        }

        /**
         * Records each selected item on bookingParameter, checks fare changes and decides between
         * the price warning and step four. Results are read by index, 0 for outbound and 1 for
         * inbound, matching the order the fares were added in the request.
         */
        public void onRequestSuccess(ItinerarySegmentsPatchResponse response) {
            final String departCode = bookingParameter.getDepartureName();
            final String destCode = bookingParameter.getDestinationName();
            boolean outboundPriceChanged = false;
            boolean inboundPriceChanged = false;
            String fPriceMessage = "";

            if (!searchTypes.equals(SearchTypes.Unknown) && !searchTypes.equals(SearchTypes.HotelOnly)) {
                if (outboundSegmentView.mItemsShortList != null && outboundSegmentView.mItemsShortList.size() > 0) {
                    final QBItemFlight flight = (QBItemFlight) outboundSegmentView.getSelectionItem();
                    final QBSegmentAir air = (QBSegmentAir) bookingParameter.getSegment(SegmentTypes.Air, 0);
                    air.setSelectedFlight(flight);

                    // check if price has changed
                    AirFareSelectionResult airFareSelectionResult = response.airFareSelections.get(0);
                    outboundPriceChanged = airFareSelectionResult.hasPriceChanged;
                    if (airFareSelectionResult.hasPriceChanged) {
                        // The outbound leg names its destination and the inbound leg names the
                        // departure city, so with both changed the message has two price lines
                        // before the confirm text.
                        fPriceMessage = fPriceMessage + getString(R.string.book_trip_flights_price_changed, destCode, UtilsApp.getCostString(airFareSelectionResult.fare.getFinalCost()));
                    }
                }
            }
            if (searchTypes.equals(SearchTypes.ReturnFlight) || searchTypes.equals(SearchTypes.ReturnFlightWithHotel)) {
                if (inboundSegmentView.mItemsShortList != null && inboundSegmentView.mItemsShortList.size() > 0) {
                    final QBItemFlight flight = (QBItemFlight) inboundSegmentView.getSelectionItem();
                    final QBSegmentAir air = (QBSegmentAir) bookingParameter.getSegment(SegmentTypes.Air, 1);
                    air.setSelectedFlight(flight);

                    // check if price has changed
                    AirFareSelectionResult airFareSelectionResult = response.airFareSelections.get(1);
                    inboundPriceChanged = airFareSelectionResult.hasPriceChanged;
                    if (airFareSelectionResult.hasPriceChanged) {
                        fPriceMessage = fPriceMessage + getString(R.string.book_trip_flights_price_changed, departCode, UtilsApp.getCostString(airFareSelectionResult.fare.getFinalCost()));
                    }
                }
            }
            // The hotel item is given the booking's destination, dates and nights before being set
            // on the first hotel segment, which moveNextFragment later checks.
            if (searchTypes.equals(SearchTypes.HotelOnly) || searchTypes.equals(SearchTypes.ReturnFlightWithHotel) || searchTypes.equals(SearchTypes.OneWayFlightWithHotel)) {
                final QBItemHotel hotel = (QBItemHotel) hotelSegmentView.getSelectionItem();
                if (hotel != null) {
                    hotel.destination = bookingParameter.getDestination();
                    hotel.checkInDate = bookingParameter.checkInDate;
                    hotel.checkOutDate = bookingParameter.checkOutDate;
                    hotel.numberOfNights = bookingParameter.numberOfNights;
                    final QBSegmentHotel segment = (QBSegmentHotel) bookingParameter.getSegment(SegmentTypes.Hotel, 0);
                    segment.setSelectedHotel(hotel);
                }
            }
            // The server's selections, terms, warnings and air credit are stored before any
            // navigation, so step four receives them in the cloned parameters.
            bookingParameter.setAirFareSelections(response.airFareSelections);
            bookingParameter.setHotelRateSelections(response.hotelRateSelections);
            bookingParameter.setTermsAndConditions(response.termsAndConditions);
            bookingParameter.setWarnings(response.warnings);
            bookingParameter.availableAirCredit = response.availableAirCredit;
            // Air credit is switched on whenever the response offers any, and off when it offers
            // none.
            bookingParameter.useAirCredit = (response.availableAirCredit != null);

            if (outboundPriceChanged || inboundPriceChanged) {
                showProgress(false);
                // warn the user
                fPriceMessage = fPriceMessage + getString(R.string.book_trip_flights_price_confirm);
                showAlertPriceChanged(fPriceMessage);
            } else {
                moveNextFragment();
            }
        }
    }

    /**
     * Fills the segment views from the short-list response and then opens the list for the segment
     * type that asked.
     */
    private class GetItineraryShortListedListener {
        QBItemSegmentView.QBSegmentType type;

        public GetItineraryShortListedListener(QBItemSegmentView.QBSegmentType type) {
            this.type = type;
        }

        public void onRequestFailure(Throwable e) {
            UtilsApp.processErrorResponse(getActivity(), e, true, null);
        }

        public void onRequestSuccess(ItinerarySegmentsResponse response) {
            showProgress(false);
            // A null or empty response only hides the progress indicator and opens no list.
            if (response != null && response.segments != null && response.segments.size() != 0) {
                for (int i = 0; i < response.segments.size(); i++) {
                    // Air segments are assigned by position: the one at index 0 fills the outbound
                    // view and any later air segment fills the inbound view.
                    if (response.segments.get(i).segmentType == SegmentTypes.Air) {
                        if (i == 0) {
                            // outbound flight
                            outboundSegmentView.setItemsAll(((QBSegmentAir) response.segments.get(i)).flights);
                        } else {
                            // inbound flight
                            inboundSegmentView.setItemsAll(((QBSegmentAir) response.segments.get(i)).flights);
                        }
                    } else if (response.segments.get(i).segmentType == SegmentTypes.Hotel) {
                        // fill in the booking details for each hotel
                        final QBSegmentHotel respHotelSegment = (QBSegmentHotel) response.segments.get(i);
                        // Each hotel gets the booking's destination, dates and nights even when no
                        // hotel view exists to take them.
                        for (QBItemHotel item : respHotelSegment.hotels) {
                            item.destination = bookingParameter.getDestination();
                            item.checkInDate = bookingParameter.checkInDate;
                            item.checkOutDate = bookingParameter.checkOutDate;
                            item.numberOfNights = bookingParameter.numberOfNights;
                        }
                        if (hotelSegmentView != null) {
                            hotelSegmentView.setItemsAll(((QBSegmentHotel) response.segments.get(i)).hotels);
                        }
                    }
                }

                openListFragment(type);
            }
        }
    }

    /**
     * Stores the fetched sort options for the segment's kind, then opens the list if that segment
     * already holds items, otherwise loads its short list first and opens the list from there.
     */
    private class GetSortOptionsListener {
        QBItemSegmentView segment;
        boolean shortListed;

        public GetSortOptionsListener(QBItemSegmentView segment, boolean shortListed) {
            this.segment = segment;
            this.shortListed = shortListed;
        }

        public void onRequestFailure(Throwable e) {
            UtilsApp.processErrorResponse(getActivity(), e, true, null);
        }

        public void onRequestSuccess(SortOptionsResponse response) {
            if (segment.mType == QBItemSegmentView.QBSegmentType.OUTBOUND) {
                sortOptionsAir = response.sortOptions;
                if (outboundSegmentView.mItemsAll != null && outboundSegmentView.mItemsAll.size() > 0) {
                    openListFragment(segment.mType);
                } else {
                    requestShortList(segment, shortListed);
                }
            } else if (segment.mType == QBItemSegmentView.QBSegmentType.INBOUND) {
                sortOptionsAir = response.sortOptions;
                if (inboundSegmentView.mItemsAll != null && inboundSegmentView.mItemsAll.size() > 0) {
                    openListFragment(segment.mType);
                } else {
                    requestShortList(segment, shortListed);
                }
            } else if (segment.mType == QBItemSegmentView.QBSegmentType.HOTEL) {
                sortOptionsHotel = response.sortOptions;
                if (hotelSegmentView.mItemsAll != null && hotelSegmentView.mItemsAll.size() > 0) {
                    openListFragment(segment.mType);
                } else {
                    requestShortList(segment, shortListed);
                }
            }

        }
    }

    /**
     * Stores fetched hotel search criteria on the policy and reopens the search screen through
     * viewHotelSearch.
     */
    private class GetHotelSearchCriteriaListener {
        final Policy mPolicy;

        public GetHotelSearchCriteriaListener(Policy policy) {
            mPolicy = policy;
        }

        public void onRequestFailure(Throwable e) {
            UtilsApp.processErrorResponse(BookTripFragmentStep3.that, e, true, null);
            Log.e(getClass().getName(), " onRequestFailure");
        }

        public void onRequestSuccess(HotelSearchCriteriaGetResponse response) {
            showProgress(false);
            // When location search is unavailable or there are no city locations, the response is
            // stored unchanged.
            if (response == null || !response.canSearchByLocation || UtilsApp.isListEmpty(response.cityLocations)) {
                mPolicy.hotelSearchCriteria = response;
                viewHotelSearch(mPolicy);

            } else {
                // by default, make it the destination of the booking
                final String destination = bookingParameter.getDestinationName();
                // Marks as selected only the first location whose city part equals the destination
                // name, ignoring case; for example "Name - CODE" is compared as "Name", and the
                // loop stops at the first match.
                for (SearchLocation item : response.cityLocations) {
                    // location names carry a code suffix after " - "; compare only the city part
                    final String itemName = item.name.split(" - ")[0];
                    if (itemName.equalsIgnoreCase(destination)) {
                        item.selected = true;
                        break;

                    }
                }
                mPolicy.hotelSearchCriteria = response;
                viewHotelSearch(mPolicy);
            }
        }
    }

    /**
     * Links the itinerary patch to the status polling, carrying the ids needed for each later
     * request.
     */
    private class ItineraryPatchListener {
        final int mItineraryId;
        final int mSegmentId;

        public ItineraryPatchListener(int itineraryId, int segmentId) {
            mItineraryId = itineraryId;
            mSegmentId = segmentId;
        }

        public void onRequestFailure(Throwable e) {
            // Close the dialog box when an error occurred
            indicatorDialog.hide();
            UtilsApp.processErrorResponse(getActivity(), e, true, null);
        }

        public void onRequestSuccess(ItineraryPatchResponse response) {
            // on success get the search status
            requestGetSearchStatus(mItineraryId, mSegmentId);
        }
    }

    /**
     * Polls the search status and reacts to each state, keeping the ids so a poll or a new search
     * can reuse them.
     */
    private class GetItinerarySearchStatusListener {
        final int mItineraryId;
        final int mSegmentId;

        public GetItinerarySearchStatusListener(int itineraryId, int segmentId) {
            mItineraryId = itineraryId;
            mSegmentId = segmentId;
        }

        public void onRequestFailure(Throwable e) {
            // Close the dialog box when an error occurred
            indicatorDialog.hide();
            UtilsApp.processErrorResponse(getActivity(), e, true, new ErrorHandler() {
                @Override
                public boolean onError(String url, ErrorResponse err) {
                    // Only a BookingExpired code, compared ignoring case, is handled here, with
                    // the friendly message preferred when present; returning true marks the error
                    // as dealt with and false leaves it to the default handling.
                    if (QBErrorTypes.BookingExpired.toString().equalsIgnoreCase(err.code)) {
                        String msg = UtilsText.isEmpty(err.friendlyMessage) ? err.message : err.friendlyMessage;
                        // Show Dialog with Search Again button
                        UtilsApp.buildAlertDialog(getActivity(), getString(R.string.alert_error), msg)
                                .setNegativeButton(R.string.alert_close, new CancelDialogClickListener())
                                .setPositiveButton(R.string.book_trip_search_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Search again starts a fresh patch with the same ids,
                                        // which makes a new activity id and indicator.
                                        patchItinerary(mItineraryId, mSegmentId);
                                    }
                                }).show();

                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * While in progress another status request is posted after 3000 ms, but only if the
         * indicator is still showing, so cancelling it ends the polling. Completion fetches the
         * segment and failure hides the indicator with a toast; any other status does nothing.
         */
        public void onRequestSuccess(ItinerarySearchStatusResponse response) {
            if (response.status == GetItinerarySearchStatusRequest.ItinerarySearchStatus.SearchInProgress) {
                // poll again while the indicator is still showing
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (indicatorDialog.isShowing()) {
                            requestGetSearchStatus(mItineraryId, mSegmentId);
                        }
                    }
                }, 3000);

            } else if (response.status == GetItinerarySearchStatusRequest.ItinerarySearchStatus.SearchCompleted) {
                // get the segment
                reguestGetSegment(mItineraryId, mSegmentId);

            } else if (response.status == GetItinerarySearchStatusRequest.ItinerarySearchStatus.SearchFailed) {
                indicatorDialog.hide();
                Toast.makeText(that, R.string.book_trip_problem_searching, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides the indicator on both success and failure, then loads a returned hotel segment into
     * the hotel view; a non-hotel segment is ignored.
     */
    private class GetItinerarySegmentListener {
        public void onRequestFailure(Throwable e) {
            indicatorDialog.hide();
            UtilsApp.processErrorResponse(that, e, true, null);
        }

        public void onRequestSuccess(ItinerarySegmentGetResponse response) {
            // hide the indicator
            indicatorDialog.hide();

            if (response != null && response.segment != null) {
                if (response.segment instanceof QBSegmentHotel) {
                    final QBSegmentHotel segment = (QBSegmentHotel) response.segment;

                    List<QBItemHotel> filteredHotels = new ArrayList<>();
                    // Every hotel gets the booking details, but only those marked shortlisted go
                    // into the short list; the full list keeps all of them.
                    for (QBItemHotel hotel : segment.hotels) {
                        hotel.destination = bookingParameter.getDestination();
                        hotel.numberOfNights = bookingParameter.numberOfNights;
                        hotel.checkInDate = bookingParameter.checkInDate;
                        hotel.checkOutDate = bookingParameter.checkOutDate;

                        if (hotel.shortlisted) {
                            filteredHotels.add(hotel);
                        }
                    }

                    hotelSegmentView.setItems(filteredHotels);
                    hotelSegmentView.setItemsAll(segment.hotels);
                    hotelSegmentView.refreshHotelLayoutVisibility();
                    // Notifies the shared observable with the full list so an open list fragment,
                    // which received this observable in openListFragment, sees the new hotels.
                    hotelSegmentView.mObservable.notifyChanged(segment.hotels);
                }
            }
        }
    }

}
