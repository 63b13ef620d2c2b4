/*
 * Loads room rates for one hotel within an itinerary segment and, once they arrive, opens the
 * hotel detail screen with them. The constructor itself starts the request, so creating an
 * instance is the call, and the inner listener reads the constructor's fields when the response
 * comes back. The context must be a BaseActivity, because the subscription is registered with it.
 */
package com.melmevik.Serko.network;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.responses.HotelRoomRatesGetResponse;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.OnFragmentInterface;
import com.melmevik.Serko.fragments.quickbooking.BookTripHotelDetail;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class RequestRoomRates {
    /**
     * Captured at construction and read later by the inner listener; the hotel object is changed
     * when rates arrive.
     */
    final Context mContext;
    final QBItemHotel mHotel;
    final int mItineraryId;
    final int mSegmentId;
    final boolean mShortListed;
    final String mDestinationCode;
    final DataObservable mObservable;
    final OnFragmentInterface mListener;

    public RequestRoomRates(Context context, QBItemHotel hotel, int itineraryId, int segmentId, boolean shortListed, String destinationcode, DataObservable observable, OnFragmentInterface listener) {
        mContext = context;
        mHotel = hotel;
        mItineraryId = itineraryId;
        mSegmentId = segmentId;
        mShortListed = shortListed;
        mDestinationCode = destinationcode;
        mObservable = observable;
        mListener = listener;
        // Shown before subscribing; the success path hides it, while the failure path does not do
        // so itself.
        AppApplication.ProgressbarVisible(true);
        // Make the request now
        GetHotelRoomRatesListener getHotelRoomRatesListener = new GetHotelRoomRatesListener();
        Disposable d1 = Observable.just(true)
                .flatMap(o -> ApiClient.getApiService().getItinerarySegmentHotelRoomRates(itineraryId, segmentId, hotel.hotelId))
                .compose(ApiClient.mySchedulers())
                .subscribe((e) -> getHotelRoomRatesListener.onRequestSuccess(e), (e) -> getHotelRoomRatesListener.onRequestFailure(e));
        ((BaseActivity) mContext).addDisposable(d1);
    }

    /**
     * Inner and non-static, so its callbacks read the outer instance's fields.
     */
    class GetHotelRoomRatesListener {
        public void onRequestFailure(Throwable e ) {
            UtilsApp.processErrorResponse(mContext, e, true, null);
        }

        public void onRequestSuccess(HotelRoomRatesGetResponse res) {
            AppApplication.ProgressbarVisible(false);
            // Storing the rates on the passed-in hotel also changes the caller's object, and it
            // must happen before newInstance below.
            mHotel.roomRates = res.roomRates;
            // Open the hotel detail with the loaded room rates
            Fragment fragment = BookTripHotelDetail.newInstance(mHotel, mItineraryId, mSegmentId, mShortListed, mDestinationCode, mObservable);
            mListener.replaceFragment(fragment, mHotel.name.name,true, true);
        }
    }
}
