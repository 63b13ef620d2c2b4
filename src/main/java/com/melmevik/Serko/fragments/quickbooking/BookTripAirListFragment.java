/*
 * Shows a list of flight search results and lets the user open one flight's detail screen, marking
 * the chosen flight when a choice comes back. newInstance stores the flights, sort options,
 * booking parameter and a shared observable. The view lifecycle then builds a list, an adapter and
 * a sort/filter control once, and applies the default sort or stop-type filter each time the view
 * is created. An observer registered on attach listens on the shared observable. When it fires, it
 * flags the matching flight as selected, clears the others and pops this screen off the back
 * stack.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SearchResultsFlightsAdapter;
import com.melmevik.Serko.api.Policy;
import com.melmevik.Serko.api.QBItemBase;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.SortOption;
import com.melmevik.Serko.api.enums.AirSortKeys;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.views.sortandfilter.SortFilterFlight;

import java.util.ArrayList;
import java.util.List;

public class BookTripAirListFragment extends BaseFragment
{
    private ListView mListItems;
    /**
     * Filled only by newInstance through an unchecked cast, so every element must really be a
     * QBItemFlight or a ClassCastException appears later when the list is read.
     */
    private List<QBItemFlight> mFlights;
    private float density;
    /**
     * Footer height in dp; with a density of 2.0 it becomes 74 px of blank space below the last
     * row.
     */
    private final int FOOTER_SPACING_HEIGHT = 37;
    private List<SortOption> mSortOptions = new ArrayList<>();
    private SearchResultsFlightsAdapter mResultsAdapter;
    /**
     * Static so other code can reach the hosting activity; onCreate sets it and onDestroy clears
     * it.
     */
    public static Activity that;
    private DataObserver mObserver;
    private DataObservable mObservable;
    private ViewGroup mRootView;
    private SortFilterFlight mSortFilter;
    private int mItineraryId;
    private int mSegmentId;
    private BookingParameter mBookingParameter;

    /**
     * Fields are set directly instead of through arguments, so they hold only while this same
     * instance is alive.
     */
    public static BookTripAirListFragment newInstance(List<? extends QBItemBase> flights, List<SortOption> sortOptions, BookingParameter bookingParameter, int segmentId, DataObservable observable)
    {
        BookTripAirListFragment fragment = new BookTripAirListFragment();
        fragment.mFlights = (List<QBItemFlight>) flights;
        fragment.mSortOptions = sortOptions;
        fragment.mBookingParameter = bookingParameter;
        fragment.mItineraryId = bookingParameter.itineraryId;
        fragment.mSegmentId = segmentId;
        fragment.mObservable = observable;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        that = getActivity();
        // Read in onCreate because addFooter, called later from onCreateView, needs it to convert
        // dp to pixels.
        density = that.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleared only if it still points at this fragment's activity, so a newer instance that
        // has already replaced it in another activity keeps its value.
        if (that == getActivity())
        {
            that = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Takes the arrival airport from the first flight, so the list must hold at least one
        // flight.
        setTitleText(that.getString(R.string.book_trip_title_all_flights, mFlights.get(0).arriveAirport.name));
        // The root view is kept across view recreations, so the footer, adapter and sort/filter
        // control are built once per fragment instance and no second footer is added.
        if (mRootView == null)
        {
            mRootView = (ViewGroup) inflater.inflate(R.layout.qb_all_items_list, container, false);
            mListItems = (ListView) mRootView.findViewById(R.id.list_items);
            addFooter(mListItems);
            mResultsAdapter = new SearchResultsFlightsAdapter(that, mFlights);
            mSortFilter = new SortFilterFlight(that, mRootView, mSortOptions, mResultsAdapter, mBookingParameter);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setDefaultSortOptionKey(mSortFilter);
        mListItems.setAdapter(mResultsAdapter);
        mListItems.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                QBItemFlight flight = (QBItemFlight) parent.getItemAtPosition(position);
                if (flight == null)
                {
                    return;
                }
                BookTripFlightDetail fragment = BookTripFlightDetail.newInstance(flight, mItineraryId, mSegmentId, false, mObservable);
                replaceFragment(fragment, null, true, true);
            }
        });

        // When stop-type options exist, the adapter filters by them over the unique flights and
        // sorts by the selected option; otherwise it only sorts.
        if (mSortFilter.mSortOptionsStopType != null)
        {
            mResultsAdapter.flightFilter(mSortFilter.mSortOptionsStopType, mSortFilter.uniqueFlightsContainer.getUniqueFlights(), mSortFilter.getSelectedSortOption());
        }
        else
        {
            mResultsAdapter.performSort(mSortFilter.getSelectedSortOption());
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mObserver = new DataObserver()
        {
            @Override
            public void onChanged(Object object)
            {
                // The flight matching the reported object becomes the only selected one; every
                // other flight has its fare selection reset. The screen then pops back whether or
                // not a match was found.
                if (!UtilsApp.isListEmpty(mFlights))
                {
                    for (QBItemFlight item : mFlights)
                    {
                        if (item.equals(object))
                        {
                            item.selected = true;

                        }
                        else
                        {
                            item.resetSelectFare();
                            item.selected = false;
                        }
                    }
                }
                popBackStack();
            }
        };
        // Paired with the unregister in onDetach so that each attach leaves one live observer on
        // the shared observable.
        mObservable.registerObserver(mObserver);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if (mObserver != null)
        {
            mObservable.unregisterObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Chooses the sort key: a key already on the control is kept, else the policy's default air
     * sort key, else departure time. It then applies that key to the control.
     */
    private void setDefaultSortOptionKey(SortFilterFlight sortFilter)
    {
        Policy policy = mBookingParameter.findPolicyById(mBookingParameter.policyId);
        if (policy != null)
        {
            if (sortFilter.mDefaultSortOptionKey == null)
            {
                sortFilter.mDefaultSortOptionKey = policy.defaultAirSortOptionKey.toString();
            }
        }
        // Reached when no policy matched the booking's policy id and no key was set before.
        if (sortFilter.mDefaultSortOptionKey == null)
        {
            sortFilter.mDefaultSortOptionKey = AirSortKeys.DepartureTime.toString();
        }

        sortFilter.setSortOptionKey(sortFilter.mDefaultSortOptionKey);
    }

    private void addFooter(ListView listView)
    {
        // Adds a blank footer view so the last row can scroll clear of whatever overlays the list
        // bottom.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (FOOTER_SPACING_HEIGHT * density));
        View footerView = new View(that, null);
        footerView.setLayoutParams(layoutParams);
        listView.addFooterView(footerView);
    }
}
