/*
 * A fragment that shows a summary card for one hotel in an itinerary segment. It fills the card
 * with the hotel name, image, check-in date, number of nights, room rate, distance from the city
 * centre and star rating. newInstance puts the hotel, the itinerary and segment ids, a destination
 * code and a shared DataObservable into fields. onAttach registers an observer that calls
 * updateFragment on every change, and onDetach removes it. Tapping the card calls viewDetail,
 * which either requests room rates or opens BookTripHotelDetail.
 */
package com.melmevik.Serko.views;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.RoomRate;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.fragments.quickbooking.BookTripHotelDetail;
import com.melmevik.Serko.network.RequestRoomRates;
import com.squareup.picasso.Picasso;

import java.math.RoundingMode;

public class QBItinerarySegmentHotelItem extends BaseFragment {

    private ViewGroup rootView;
    private ViewGroup outerLayout;
    /**
     * Starts as an empty hotel until newInstance sets one. A null hotel makes updateFragment
     * return without drawing.
     */
    private QBItemHotel hotel = new QBItemHotel();

    private LinearLayout segmentOuterLayout;
    private LinearLayout ratingLayout;
    private ImageView hotelImage;
    private TextView hotelName;
    private LinearLayout distanceLayout;
    private TextView distanceValue;
    private TextView distanceUnit;
    private TextView fromCbd;
    private TextView hotelDescription;
    private TextView hotelNights;
    private ImageView bottomIcon;
    private TextView fareAmount;
    private TextView currencyPerNight;
    private TextView hotelCheckin;
    private TextView onAverage;

    /**
     * Used in the "from CBD" label and passed on to both the room-rate request and the detail
     * screen.
     */
    private String mDestinationCode;
    private float density;
    private DataObservable observable;
    private DataObserver observer;
    private int itineraryId;
    private int segmentId;


    /**
     * The values go straight into fields, not arguments, so a fragment recreated by the framework
     * starts without them.
     */
    public static QBItinerarySegmentHotelItem newInstance(QBItemHotel hotel, int itineraryId, int segmentId, String destinationCode, DataObservable observable) {
        QBItinerarySegmentHotelItem fragment = new QBItinerarySegmentHotelItem();
        fragment.hotel = hotel;
        fragment.itineraryId = itineraryId;
        fragment.segmentId = segmentId;
        fragment.mDestinationCode = destinationCode;
        fragment.observable = observable;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated card is reused on later calls, while the density is read again each time.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.qb_hotel_segment_item, container, false);
            outerLayout = rootView.findViewById(R.id.segment_outer_layout);
        }
        density = rootView.getContext().getResources().getDisplayMetrics().density;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is the first render that can take effect. Earlier calls returned because rootView
        // was null.
        updateFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both callbacks redraw the card from the current hotel field.
        observer = new DataObserver() {
            @Override
            public void onChanged(Object o) {
                updateFragment();
            }

            @Override
            public void onInvalidated() {
                updateFragment();
            }
        };
        observable.registerObserver(observer);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters and clears the observer, so a later attach registers a new one.
        if (observer != null) {
            observable.unregisterObserver(observer);
            observer = null;
        }
    }

    /**
     * Replaces the hotel and redraws. Before the view exists, this only stores the hotel.
     */
    public void setData(QBItemHotel hotel) {
        this.hotel = hotel;
        updateFragment();
    }

    /**
     * Looks up the views again on each call and stores them in the fields, then fills them from
     * the current hotel.
     */
    private void updateFragment() {
        if (rootView == null || hotel == null) {
            return;
        }

        segmentOuterLayout = rootView.findViewById(R.id.segment_outer_layout);
        ratingLayout = rootView.findViewById(R.id.rating_layout);
        hotelImage = rootView.findViewById(R.id.hotel_image);
        hotelName = rootView.findViewById(R.id.hotel_name);
        distanceLayout = rootView.findViewById(R.id.distance_layout);
        distanceValue = rootView.findViewById(R.id.distance_value);
        distanceUnit = rootView.findViewById(R.id.distance_unit);
        fromCbd = rootView.findViewById(R.id.from_cbd);
        hotelDescription = rootView.findViewById(R.id.hotel_description);
        hotelNights = rootView.findViewById(R.id.hotel_nights);
        bottomIcon = rootView.findViewById(R.id.bottom_icon);
        fareAmount = rootView.findViewById(R.id.fare_amount);
        currencyPerNight = rootView.findViewById(R.id.currency_per_night);
        hotelCheckin = rootView.findViewById(R.id.hotel_checkin);
        onAverage = rootView.findViewById(R.id.on_average);


        // The click handler reads the hotel field when tapped, so it passes the hotel that is
        // current at that moment.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDetail(hotel);
            }
        });

        if (hotel.name.name != null)
            hotelName.setText(hotel.name.name.toUpperCase());

        // The destination code is placed into the "from CBD" string, and the result is
        // upper-cased.
        fromCbd.setText(getString(R.string.hotel_details_from_cbd_text, mDestinationCode).toUpperCase());

        // The placeholder is shown while the image loads and whenever there is no image URL.
        // Images are resized to a 120 dp square but only scaled down, so a density of 3.0 caps
        // them at 360 px and smaller images stay as they are.
        Drawable placeHolder = ContextCompat.getDrawable(rootView.getContext(), R.drawable.hotel_image_holder);
        if (hotel.imageUrl != null) {
            int sizeImage = (int) (120 * density);
            Picasso.get()
                    .load(UtilsApp.buildImageUrl(hotel.imageUrl))
                    .resize(sizeImage, sizeImage)
                    .onlyScaleDown()
                    .placeholder(placeHolder)
                    .into(hotelImage);
        } else {
            hotelImage.setImageDrawable(placeHolder);
        }

        hotelCheckin.setText(getString(R.string.book_trip_hotel_check_in, UtilsApp.dtfDateShortQB.print(hotel.checkInDate).toUpperCase()));
        // Exactly 1 night picks the singular string. Any other count, including 0, uses the plural
        // string.
        hotelNights.setText(getString((hotel.numberOfNights == 1 ? R.string.book_trip_hotel_single_night : R.string.book_trip_hotel_multi_nights), hotel.numberOfNights).toUpperCase());

        onAverage.setVisibility(View.GONE);
        // With a room rate, the card shows its cost, a per-night currency label and its
        // description. The description falls back to the summary when empty.
        RoomRate roomRate = hotel.getRoomRate();
        if (roomRate != null) {
            fareAmount.setText(UtilsApp.getCostString(roomRate.cost));
            currencyPerNight.setText(getString(R.string.book_trip_hotel_unit_per_night, "" + roomRate.cost.currency.code));
            if (!UtilsText.isEmpty(roomRate.description)) {
                hotelDescription.setText(roomRate.description);
            } else {
                hotelDescription.setText(roomRate.summary);
            }

            if (roomRate.providerImageUrl != null) {
                Picasso.get()
                        .load(UtilsApp.buildImageUrl(roomRate.providerImageUrl))
                        .into(bottomIcon);
            }

            // The label is hidden above and shown again only for a dynamic rate.
            if (roomRate.dynamicRate) {
                onAverage.setVisibility(View.VISIBLE);
            }
        }

        // Rounds the distance to one decimal place with HALF_EVEN, so 2.25 shows as 2.2 and 2.35
        // as 2.4.
        distanceValue.setText("" + hotel.distanceInKm.setScale(1, RoundingMode.HALF_EVEN));

        if (hotel.rating != null) {
            // Every child, including the half star, is hidden first, so a redraw with a lower
            // rating leaves no stars from before.
            for (int i = 0; i < ratingLayout.getChildCount(); i++) {
                ratingLayout.getChildAt(i).setVisibility(View.GONE);
            }
            // A fractional remainder shows the half star instead of a full one
            for (int i = 0; i < hotel.rating.value; i++) {
                // For a rating of 3.5, steps 0 to 2 show children 0 to 2, and step 3 has a
                // remainder of 0.5, so it shows the half star. A rating of 4.0 shows children 0 to
                // 3.
                if ((hotel.rating.value - i) < 1) {
                    ratingLayout.findViewById(R.id.rating_half).setVisibility(View.VISIBLE);
                } else {
                    ratingLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * With no room rates loaded, a RequestRoomRates is started with the segment context and
     * mListener. Otherwise BookTripHotelDetail opens directly, tagged with the hotel name.
     */
    private void viewDetail(QBItemHotel hotel) {
        if (UtilsApp.isListEmpty(hotel.roomRates)) {
            new RequestRoomRates(getActivity(), hotel, itineraryId, segmentId, true, mDestinationCode, observable, mListener);
        } else {
            BookTripHotelDetail fragment = (BookTripHotelDetail) BookTripHotelDetail.newInstance(hotel, itineraryId, segmentId, true, mDestinationCode, observable);
            replaceFragment(fragment, hotel.name.name, true, true);
        }
    }
}
