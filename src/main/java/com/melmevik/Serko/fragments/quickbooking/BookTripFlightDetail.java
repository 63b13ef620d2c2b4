package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.fragments.BaseFragment;

/**
 * Flight counterpart of BookTripHotelDetail: a pager with the fares of one flight and its
 * details, switched by a segmented control. Choosing a fare notifies the observable, which
 * closes this screen.
 */
public class BookTripFlightDetail extends BaseFragment {

    private ViewGroup mRootView;
    private QBItemFlight mFlight;
    private int mItineraryId;
    private int mSegmentId;
    private boolean mShortListed;
    private DataObserver mObserver;
    private DataObservable mObservable;

    private ViewPagerAdapter mFlightDetailPagerAdapter;
    private ViewPager mFlightDetailPager;
    private RadioGroup mSegmentedControl;

    /**
     * Flight, ids and shortlist flag travel in the arguments. The observable is only set on this
     * instance's field, not in the Bundle.
     */
    public static BookTripFlightDetail newInstance(QBItemFlight flight, int itineraryId, int segmentId, boolean shortListed, DataObservable observable) {
        Bundle args = new Bundle();
        args.putSerializable("flight_details", flight);
        args.putInt("itinerary_id", itineraryId);
        args.putInt("segment_id", segmentId);
        args.putBoolean("short_listed", shortListed);
        BookTripFlightDetail fragment = new BookTripFlightDetail();
        fragment.setArguments(args);
        fragment.mObservable = observable;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mFlight = (QBItemFlight) getArguments().getSerializable("flight_details");
            mItineraryId = getArguments().getInt("itinerary_id");
            mSegmentId = getArguments().getInt("segment_id");
            mShortListed = getArguments().getBoolean("short_listed");
        }

        // Without a flight there is nothing to show, so the screen leaves at once.
        if (mFlight == null) {
            popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitleText(getString(R.string.flight_from_to, mFlight.departAirport.code, mFlight.arriveAirport.code));

        // The inflated view is kept across onCreateView calls, so the listeners and pager adapter
        // are set up only once.
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.qb_flight_detail, container, false);

            mSegmentedControl = (RadioGroup) mRootView.findViewById(R.id.segmented_control);
            mSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // This button-to-page mapping must follow ViewPagerAdapter.getItem: 0 is
                    // fares and 1 is details.
                    if (checkedId == R.id.segmented_btn_left) {
                        mFlightDetailPager.setCurrentItem(0);
                    } else if (checkedId == R.id.segmented_btn_right) {
                        mFlightDetailPager.setCurrentItem(1);
                    }

                    mFlightDetailPagerAdapter.notifyDataSetChanged();
                }
            });

            mFlightDetailPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
            mFlightDetailPager = (ViewPager) mRootView.findViewById(R.id.fragment_pager);
            mFlightDetailPager.setAdapter(mFlightDetailPagerAdapter);
            mFlightDetailPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The page index doubles as the child index in the radio group, so its buttons
                    // must be its only children and sit in page order.
                    RadioButton radioButton = (RadioButton) mSegmentedControl.getChildAt(position);
                    radioButton.setChecked(true);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A chosen fare is reported as a change, which closes this screen.
        mObserver = new DataObserver() {
            @Override
            public void onChanged(Object data) {
                popBackStack();
            }
        };
        // mObservable comes only from newInstance, and the observer registered here is removed
        // in onDetach.
        if (mObservable != null) {
            mObservable.registerObserver(mObserver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mObserver != null && mObservable != null) {
            mObservable.unregisterObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Two fixed pages; getCount must stay equal to the number of segmented buttons.
     */
    final class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            if (pos == 0) {
                return FlightFareFragment.newInstance(mFlight, mItineraryId, mSegmentId, mShortListed, mObservable);
            } else {
                return FlightDetailFragment.newInstance(mFlight, mObservable);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
