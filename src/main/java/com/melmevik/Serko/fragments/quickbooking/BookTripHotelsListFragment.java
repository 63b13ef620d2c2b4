/*
 * Shows the shared hotel results adapter in a ListView with a blank spacing footer. Tapping a
 * hotel either starts a RequestRoomRates when the hotel has no room rates, or opens
 * BookTripHotelDetail with the same ids and observable. An observer registered in onAttach
 * replaces the adapter's data with any payload that is not a QBItemHotel and re-sorts; onDetach
 * unregisters it. The static activity reference supplies the density and the footer's context.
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

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SearchResultsHotelsAdapter;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.RequestRoomRates;

import java.util.List;

public class BookTripHotelsListFragment extends BaseFragment {

    private DataObserver mObserver;
    private DataObservable mObservable;
    private BookingParameter mBookingParameter;
    private int mItineraryId;
    private int mSegmentId;

    private ViewGroup mRootView;
    private ListView mListItems;
    private SearchResultsHotelsAdapter mAdapter;

    private float density;
    /**
     * Footer height in density-independent units; at density 2.0 it becomes 74 pixels.
     */
    private final int FOOTER_SPACING_HEIGHT = 37;
    public static Activity that;

    public static BookTripHotelsListFragment newInstance(SearchResultsHotelsAdapter adapter,
                                                         BookingParameter bookingParams,
                                                         int segmentId,
                                                         DataObservable observable) {
        BookTripHotelsListFragment fragment = new BookTripHotelsListFragment();
        fragment.mAdapter = adapter;
        fragment.mBookingParameter = bookingParams;
        // The itinerary id is copied from the booking parameters at creation and used for both
        // room-rate requests and the detail screen.
        fragment.mItineraryId = bookingParams.itineraryId;
        fragment.mSegmentId = segmentId;
        fragment.mObservable = observable;
        return fragment;
    }

    public BookTripHotelsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        that = getActivity();
        // Read here because addFooter, called from onCreateView, needs the density already set.
        density = that.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared only if still pointing at this fragment's activity, so a newer instance's
        // reference survives.
        if (that == getActivity()) {
            that = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(getString(R.string.book_trip_title_all_hotels, mBookingParameter.getDestinationName()));

        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.qb_all_hotels_list, container, false);

            // Setup the list view
            mListItems = (ListView) mRootView.findViewById(R.id.list_items);
            // The footer is added before the adapter is set, the order older Android versions
            // require.
            addFooter(mListItems);
            mListItems.setAdapter(mAdapter);
            mListItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The footer was added without data, so tapping it yields null here and the
                    // click is ignored.
                    QBItemHotel qbHotel = (QBItemHotel) parent.getItemAtPosition(position);
                    if (qbHotel == null) {
                        return;
                    }

                    // Without rates, a RequestRoomRates is created for the hotel and the shared
                    // observable; the constructor call alone does the work.
                    if (UtilsApp.isListEmpty(qbHotel.roomRates) ) {
                        new RequestRoomRates(getActivity(), qbHotel, mItineraryId, mSegmentId, false, mBookingParameter.getDestinationTypeCode(), mObservable, mListener);
                    }
                    else {
                        // With rates, the detail screen opens unshortlisted, using the destination
                        // type code as its destination code and the hotel name as its title.
                        Fragment fragment = BookTripHotelDetail.newInstance(qbHotel, mItineraryId, mSegmentId, false, mBookingParameter.getDestinationTypeCode(), mObservable);
                        replaceFragment(fragment, qbHotel.name.name, true, true);
                    }
                }
            });
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mObserver = new DataObserver() {
            @Override
            public void onChanged(Object data) {
                // ignore hotel selection, only react to new result lists
                if (!(data instanceof QBItemHotel)) {
                    // update data and refresh the list
                    mAdapter.setData((List)data, mBookingParameter.getDestinationTypeCode());
                    // Notify first so the list reflects the new data, then sort it; the payload is
                    // taken as a raw List.
                    mAdapter.notifyDataSetChanged();
                    mAdapter.performSort();
                }
            }
        };
        // Without an observable the list simply never receives updated results.
        if (mObservable != null) {
            mObservable.registerObserver(mObserver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mObservable != null) {
            if (mObserver != null) {
                mObservable.unregisterObserver(mObserver);
                mObserver = null;
            }
        }
    }

    private void addFooter(ListView list) {
        // A full-width empty row 37 units tall leaves space below the last hotel; the static
        // activity supplies the view's context.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (density * FOOTER_SPACING_HEIGHT) );
        View view = new View(that,null) ;
        view.setLayoutParams(params);

        list.addFooterView(view);
    }
}
