/*
 * Shows one hotel in a three-page pager (rooms, details, facilities) whose pages are kept in step
 * with a segmented radio control both ways. The hotel, itinerary and segment ids, shortlist flag
 * and destination code travel in the argument bundle and are read back in onCreate. If the hotel
 * has no additional details yet, onCreate requests them; on success they are stored on the hotel
 * and announced with an ACTION_UPDATED_HOTEL_DETAILS local broadcast. Between onAttach and
 * onDetach the fragment pops itself on any observable notification, and it jumps to the details
 * page on ACTION_OPEN_HOTEL_DETAILS.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.responses.HotelGetAdditionalDetailsResponse;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;

import io.reactivex.Observable;

public class BookTripHotelDetail extends BaseFragment {

    /**
     * Sent after the fetched details are written onto the hotel; the updated hotel rides in the
     * "hotel_details" extra.
     */
    public static final String ACTION_UPDATED_HOTEL_DETAILS = "ACTION_UPDATED_HOTEL_DETAILS";
    /**
     * Received by this fragment's own receiver, which switches the pager to index 1, the details
     * page.
     */
    public static final String ACTION_OPEN_HOTEL_DETAILS = "ACTION_OPEN_HOTEL_DETAILS";

    private ViewGroup mRootView;
    private QBItemHotel mHotel;
    private int mItineraryId;
    private int mSegmentId;
    private boolean mShortListed;
    private DataObserver mObserver;
    private DataObservable mObservable;
    private BroadcastReceiver mReceiver;

    private ViewPagerAdapter mHotelDetailPagerAdapter;
    private ViewPager mHotelDetailPager;
    private RadioGroup mSegmentedControl;

    private String mDestinationCode;

    /**
     * The five plain values go into the bundle, while the observable is written straight into the
     * field after the cast.
     */
    public static Fragment newInstance(QBItemHotel hotel, int itineraryId, int segmentId, boolean shortListed, String destinationCode, DataObservable observable) {
        Bundle args = new Bundle();
        args.putSerializable("hotel_details", hotel);
        args.putInt("itinerary_id", itineraryId);
        args.putInt("segment_id", segmentId);
        args.putBoolean("short_listed", shortListed);
        args.putString("dest_code", destinationCode);
        Fragment fragment = new BookTripHotelDetail();
        fragment.setArguments(args);
        ((BookTripHotelDetail)fragment).mObservable = observable;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mHotel = (QBItemHotel) getArguments().getSerializable("hotel_details");
            mItineraryId = getArguments().getInt("itinerary_id");
            mSegmentId = getArguments().getInt("segment_id");
            mShortListed = getArguments().getBoolean("short_listed");
            mDestinationCode = getArguments().getString("dest_code");
        }

        // With no hotel there is nothing to show, so the fragment removes itself from the back
        // stack.
        if (mHotel == null) {
            popBackStack();
        }
        else {
            // The response is cached on the hotel object, so a hotel that already carries details
            // triggers no new request.
            if (mHotel.additionalDetails == null) {
                // use rx java stream to queue request
                requestHotelAddtionalDetails();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title is set on every view creation, including when the cached root view is reused.
        setTitleText(mHotel.name.name);

        // The root view outlives view destruction, so the pager, adapter and both listeners are
        // built once per fragment instance.
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.qb_hotel_detail, container, false);

            mSegmentedControl = (RadioGroup) mRootView.findViewById(R.id.segmented_control);
            mSegmentedControl.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // Button ids map to page indexes 0, 1 and 2; for example the right button
                    // shows page 2, the facilities page.
                    if (checkedId == R.id.segmented_btn_left) {
                        mHotelDetailPager.setCurrentItem(0);
                    } else if (checkedId == R.id.segmented_btn_middle) {
                        mHotelDetailPager.setCurrentItem(1);
                    } else if (checkedId == R.id.segmented_btn_right) {
                        mHotelDetailPager.setCurrentItem(2);
                    }

                    mHotelDetailPagerAdapter.notifyDataSetChanged();
                }
            });

            // The child fragment manager makes the page fragments nested children of this
            // fragment.
            mHotelDetailPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
            mHotelDetailPager = (ViewPager) mRootView.findViewById(R.id.fragment_pager);
            mHotelDetailPager.setAdapter(mHotelDetailPagerAdapter);
            mHotelDetailPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
                @Override
                public void onPageSelected(int position) {
                    // Relies on the radio group's children being the three buttons in page order;
                    // checking the button fires the checked-change listener, which sets the same
                    // page again and so closes the two-way link.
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

        // Any notification pops this fragment, whatever the payload.
        mObserver = new DataObserver() {
            @Override
            public void onChanged(Object data) {
                popBackStack();
            }
        };
        // mObservable comes only from newInstance, so it is null after the system recreates the
        // fragment. Every observer registered here is removed in onDetach.
        if (mObservable != null) {
            mObservable.registerObserver(mObserver);
        }

        // The null check keeps one receiver registered at a time; onDetach clears it so a later
        // attach registers afresh.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver(){
                public void onReceive(Context context, Intent intent) {
                    // switch to the details page
                    mRootView.post( new Runnable() {
                        @Override
                        public void run() {
                            mHotelDetailPager.setCurrentItem(1);
                        }
                    });
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_OPEN_HOTEL_DETAILS);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mObserver != null && mObservable != null) {
            mObservable.unregisterObserver(mObserver);
            mObserver = null;
        }
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    //
    // Request free form hotel details
    //
    private void requestHotelAddtionalDetails() {
        // listener responsible for update data model and ui
        final GetHotelAdditionalDetailsListener listener = new GetHotelAdditionalDetailsListener();
        // Observable.just defers the API call into flatMap so it only runs on subscription; the
        // scheduler setup comes from ApiClient, and the subscription is handed to addDisposable.
        addDisposable(
                Observable.just(Boolean.TRUE)
                        .flatMap((foo)-> ApiClient.getApiService().getItinerarySegmentHotelDetails(mItineraryId, mSegmentId, mHotel.hotelId))
                        .compose(ApiClient.mySchedulers())
                        .subscribe( (response)-> listener.onRequestSuccess(response),
                                (throwable)-> listener.onRequestFailure(throwable)
                        )
        );
    }

    class GetHotelAdditionalDetailsListener {

        public void onRequestFailure(Throwable t) {
            // On failure additionalDetails stays null, so the next onCreate of this fragment for
            // the same hotel requests again.
            UtilsApp.processErrorResponse(getActivity(), t, true, null);
        }

        /**
         * Writing onto mHotel means page fragments created after this point receive the filled-in
         * details.
         */
        public void onRequestSuccess(HotelGetAdditionalDetailsResponse response) {
            // update data model

            mHotel.additionalDetails = response;

            // send broadcast to update facilities
            Intent intent = new Intent(BookTripHotelDetail.ACTION_UPDATED_HOTEL_DETAILS);
            intent.putExtra("hotel_details", mHotel);
            LocalBroadcastManager.getInstance(BookTripHotelDetail.this.getActivity()).sendBroadcast(intent);
        }
    }

    final class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int pos) {
            // Pages are rooms, details, facilities; any index other than 0 or 1 gives the
            // facilities page.
            if (pos == 0) {
                return HotelRoomsFragment.newInstance(mItineraryId,mSegmentId, mHotel, mShortListed, mObservable);
            }
            else if (pos == 1) {
                return HotelDetailsFragment.newInstance(mHotel, mDestinationCode);
            }
            else {
                // This may be null if the details request has not finished when the page is built;
                // the success broadcast carries the hotel once filled.
                return HotelFacilitiesFragment.newInstance(mHotel.additionalDetails);
            }
        }
        @Override
        public int getCount() {
            // Three pages, matching the three radio buttons.
            return 3;
        }
    }

}
