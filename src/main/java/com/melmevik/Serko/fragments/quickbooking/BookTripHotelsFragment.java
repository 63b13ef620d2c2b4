/*
 * Hosts the hotel search results as a two-page pager (list and map) that share one
 * SearchResultsHotelsAdapter and one SortFilterHotel. newInstance places the hotels, sort options,
 * booking parameters, segment id and observable straight into fields. onCreateView builds the
 * pager adapter, whose constructor creates the shared results adapter, before the sort filter that
 * receives it; onViewCreated then applies a default sort key, sorts, and links the sort filter
 * back into the results adapter. When the observable reports a chosen QBItemHotel, the list's
 * selection flags are updated and the fragment pops; an "ACTION_SEARCH_HOTEL" broadcast clears the
 * filters, and the search menu item sends "ACTION_VIEW_SEARCH_HOTEL".
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SearchResultsHotelsAdapter;
import com.melmevik.Serko.api.Policy;
import com.melmevik.Serko.api.QBItemBase;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.SortOption;
import com.melmevik.Serko.api.enums.HotelSortKeys;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.views.sortandfilter.SortFilterHotel;

import java.util.ArrayList;
import java.util.List;

public class BookTripHotelsFragment extends BaseFragment {

    private DataObserver mObserver;
    private DataObservable mObservable;
    private BroadcastReceiver mReceiver;

    private ViewGroup mRootView;
    private List<QBItemHotel> mHotels;
    private List<SortOption> mSortOptions = new ArrayList();
    private BookingParameter mBookingParameter;
    private int mSegmentId;

    private SortFilterHotel mSortFilter;
    private SearchResultsHotelsAdapter mResultsAdapter;

    private ViewPagerAdapter mHotelPagerAdapter;
    private ViewPager mHotelDetailPager;
    private RadioGroup mSegmentedControl;

    /**
     * Holds the current activity from onCreate to onDestroy and serves as the context for the sort
     * filter and results adapter.
     */
    public static Activity that;

    public static BookTripHotelsFragment newInstance(List<? extends QBItemBase> hotels,
            List<SortOption> sortOptions,
            BookingParameter bookingParams,
            int segmentId,
            DataObservable observable) {

        BookTripHotelsFragment fragment = new BookTripHotelsFragment();
        // Unchecked cast: every element passed in is treated as a QBItemHotel.
        fragment.mHotels = (List<QBItemHotel>) hotels;
        fragment.mSortOptions = sortOptions;
        fragment.mBookingParameter = bookingParams;
        fragment.mSegmentId = segmentId;
        fragment.mObservable = observable;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onCreateView, which hands it to SortFilterHotel and the results adapter.
        that = getActivity();
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared only if it still points at this fragment's activity, so a reference set by a
        // newer instance is left alone.
        if (that == getActivity()) {
            that = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(getString(R.string.book_trip_title_all_hotels, mBookingParameter.getDestinationName()));
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.qb_all_hotels, container, false);

            mSegmentedControl = (RadioGroup) mRootView.findViewById(R.id.segmented_control);
            // Only the left and right button ids move the pager.
            mSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    if (checkedId == R.id.segmented_btn_left) {
                        mHotelDetailPager.setCurrentItem(0);
                    } else if (checkedId == R.id.segmented_btn_right) {
                        mHotelDetailPager.setCurrentItem(2);
                    }

                    mHotelPagerAdapter.notifyDataSetChanged();
                }
            });

            // Must come before the SortFilterHotel line, because the pager adapter's constructor
            // is what creates mResultsAdapter; reversed, the sort filter would receive null.
            mHotelPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

            mSortFilter = new SortFilterHotel(that, mRootView, mSortOptions, mResultsAdapter, mBookingParameter);

            mHotelDetailPager = (ViewPager) mRootView.findViewById(R.id.fragment_pager);
            mHotelDetailPager.setAdapter(mHotelPagerAdapter);
            mHotelDetailPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // The button is looked up by child index, so position 1 checks the group's
                    // second child.
                    RadioButton radioButton = (RadioButton) mSegmentedControl.getChildAt(position);
                    radioButton.setChecked(true);

                    // The sort button shows only on the list page: position 0 gives VISIBLE,
                    // position 1 gives GONE. mSortFilterHotel is assigned in onViewCreated.
                    mResultsAdapter.mSortFilterHotel.showHideSortButton((position == 0) ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The default key is fixed first, the shared adapter is sorted by the selected option, and
        // only then is the sort filter attached to the adapter for the page listener to use.
        setDefaultSortOptionKey(mSortFilter);
        mResultsAdapter.performSort(mSortFilter.getSelectedSortOption());
        mResultsAdapter.mSortFilterHotel = mSortFilter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mObserver = new DataObserver() {
            @Override
            public void onChanged(Object data) {
                // Only a hotel payload acts here. Example: with three hotels where the second
                // equals the payload, the second is marked selected and the first and third have
                // their fares reset and are unselected; then the fragment pops.
                if (data instanceof QBItemHotel) {
                    if (!UtilsApp.isListEmpty(mHotels)) {
                        for (QBItemHotel qbHotel : mHotels)
                            if (!qbHotel.equals(data)) {
                                qbHotel.resetSelectFare();
                                qbHotel.selected = false;
                            }
                            else
                                qbHotel.selected = true;
                    }

                    popBackStack();
                }
            }
        };
        // Registered without a null check, so the observable given to newInstance must be
        // non-null.
        mObservable.registerObserver(mObserver);

        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver(){
                public void onReceive(Context context, Intent intent) {
                    // A new hotel search resets whatever filters the user had applied.
                    mSortFilter.clearFilterParameters();
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_SEARCH_HOTEL");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mObserver != null){
            mObservable.unregisterObserver(mObserver);
            mObserver = null;
        }
        if (mReceiver != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.menu_all_hotels, menu);
        // The dev menu group is inflated but kept hidden.
        menu.setGroupVisible(R.id.group_dev, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is consumed here by broadcasting ACTION_VIEW_SEARCH_HOTEL; other items
        // fall through to the base class.
        int id = item.getItemId();

        // handle item selection
        if (id == R.id.hotel_search) {
            Intent intent = new Intent("ACTION_VIEW_SEARCH_HOTEL");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Priority is a key already on the sort filter, then the policy's default hotel sort key, then
     * Distance. Example: no policy and no existing key gives Distance; a policy only fills the key
     * when none is set.
     */
    private void setDefaultSortOptionKey(SortFilterHotel sortFilter) {

        // check if there's a policy and what its default hotel sort option is
        Policy policy = mBookingParameter.findPolicyById(mBookingParameter.policyId);
        if (policy != null && sortFilter.mDefaultSortOptionKey == null ) {
            sortFilter.mDefaultSortOptionKey = policy.defaultHotelSortOptionKey.toString();
        }

        // if there's a default key in the policy, use that otherwise sort by distance
        if (sortFilter.mDefaultSortOptionKey == null)
            sortFilter.mDefaultSortOptionKey = HotelSortKeys.Distance.toString();

        sortFilter.setSortOptionKey(sortFilter.mDefaultSortOptionKey);
    }

    final class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);

            // One results adapter is built here and given to both pages, so sorting or data
            // changes made through one page show on the other.
            mResultsAdapter = new SearchResultsHotelsAdapter(that, mHotels,  mBookingParameter.getDestinationTypeCode() );
        }
        @Override
        public Fragment getItem(int pos){
            // Index 0 is the list and 1 the map; any other index returns null, which the count of
            // 2 keeps from being requested.
            if (pos == 0) {
                return BookTripHotelsListFragment.newInstance(mResultsAdapter, mBookingParameter, mSegmentId, mObservable);
            }
            else if (pos == 1) {
                return BookTripHotelsMapFragment.newInstance(mResultsAdapter, mBookingParameter, mSegmentId, mObservable);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
