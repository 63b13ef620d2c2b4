/*
 * Shows the hotels held by a shared search-results adapter as markers on a Google map and fits the
 * camera around them. When a marker's info window is tapped, it either opens the hotel detail
 * screen or requests room rates first. Each marker's snippet holds its hotel id as text, and the
 * info-window and click handlers use it to find the hotel again in the adapter. A data set
 * observer on the adapter rebuilds the markers whenever the results change. The adapter, booking
 * parameter and observable must be set through newInstance before onAttach and onCreate, because
 * both dereference them. Every lifecycle callback is forwarded to the MapView.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SearchResultsHotelsAdapter;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.RequestRoomRates;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class BookTripHotelsMapFragment extends BaseFragment {

    /**
     * Holds the activity the fragment was last created in; onDestroy clears it only if it still
     * points at this fragment's own activity.
     */
    public static Activity that;

    /**
     * Screen density used to turn the dp constants below into pixels; at density 2, the 60 dp
     * padding becomes 120 px.
     */
    float density;

    BookingParameter mBookingParameter;

    int mItineraryId;
    int mSegmentId;

    LayoutInflater mInflater;

    DataObservable mObservable;
    private DataObserver mObserver;
    private DataSetObserver mDataSetObserver;

    private MapView mMapView;
    /**
     * Bounds of the most recent marker set; null until updateMapMarkers finds at least one hotel
     * with a location, and read by the first-layout listener in onCreateView.
     */
    private LatLngBounds mLatLngBounds;

    SearchResultsHotelsAdapter mAdapter;

    /**
     * Padding and info-window sizes are in dp and are always multiplied by density before use.
     */
    private final int MAP_PADDING = 60;
    private final int MAP_ITEM_HEIGHT = 80;
    private final int MAP_ITEM_WIDTH = 280;

    /**
     * Kept across onCreateView calls, so a fragment returning from the back stack reuses the same
     * view and MapView instead of inflating new ones.
     */
    private ViewGroup mRootView;

    /**
     * Fields are assigned directly; the itinerary id is copied out of the booking parameter here,
     * while the segment id is passed separately.
     */
    public static BookTripHotelsMapFragment newInstance(SearchResultsHotelsAdapter adapter, BookingParameter bp, int segmentId, DataObservable observable) {
        BookTripHotelsMapFragment fragment = new BookTripHotelsMapFragment();
        fragment.mAdapter = adapter;
        fragment.mBookingParameter = bp;
        fragment.mItineraryId = bp.itineraryId;
        fragment.mSegmentId = segmentId;
        fragment.mObservable = observable;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        that = getActivity();
        // Requires that, and so getActivity(), to be non-null at this point.
        density = that.getResources().getDisplayMetrics().density;
        mInflater = (LayoutInflater) that.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        // Any change in the adapter's data is redrawn on the map; getMapAsync hands over the map
        // once it is ready.
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                mMapView.getMapAsync(googleMap -> updateMapMarkers(googleMap));
            }
        };
        mAdapter.registerDataSetObserver(mDataSetObserver);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTitleText(getString(R.string.book_trip_title_all_hotels, mBookingParameter.getDestinationName()));

        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.qb_all_hotels_map, container, false);
            mMapView = (MapView) mRootView.findViewById(R.id.mapView);

            // The bounds camera update with explicit size needs the view's pixel size, so framing
            // waits for the first layout; the listener removes itself so it runs only once, and it
            // passes the view's right and bottom as width and height.
            mMapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);

                    mMapView.getMapAsync(googleMap -> {
                        if (mLatLngBounds != null) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mLatLngBounds, right, bottom, (int) (density * MAP_PADDING)));
                        }
                    });
                }
            });

        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialises the Maps SDK before the MapView is created.
        MapsInitializer.initialize(getActivity());

        // The MapView must get onCreate before getMapAsync is called on it.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(googleMap -> {
            // The my-location layer is turned on when either the coarse or the fine location
            // permission is granted.
            boolean hasCoarseLocationPermission = true;
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                hasCoarseLocationPermission = false;
            }
            boolean hasFineLocationPermission = true;
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                hasFineLocationPermission = false;
            }

            updateMapMarkers(googleMap);

            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.setMyLocationEnabled(hasCoarseLocationPermission || hasFineLocationPermission);

            // Because getInfoWindow returns null, the view from getInfoContents is placed inside
            // the default info-window frame.
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoContents(Marker marker) {
                    LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.qb_all_hotels_map_item, null, false);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(Math.round(MAP_ITEM_WIDTH * density), Math.round(MAP_ITEM_HEIGHT * density)));

                    // Linear search by comparing each hotel id's string form with the marker
                    // snippet; if nothing matches, returning null makes the map fall back to its
                    // default contents.
                    QBItemHotel hotelItem = null;
                    for (QBItemHotel hotel : mAdapter.getAllItems()) {
                        if (hotel.hotelId.toString().equals(marker.getSnippet())) {
                            hotelItem = hotel;
                            break;
                        }
                    }
                    if (hotelItem == null) return null;

                    ImageView image = (ImageView) layout.findViewById(R.id.hotel_image);
                    LinearLayout ratingLayout = (LinearLayout) layout.findViewById(R.id.rating_layout);
                    TextView hotelName = (TextView) layout.findViewById(R.id.hotel_name);
                    TextView currencyPerNight = (TextView) layout.findViewById(R.id.currency_per_night);
                    TextView currencyChar = (TextView) layout.findViewById(R.id.fare_amount);

                    hotelName.setText(hotelItem.name.name != null ? hotelItem.name.name.toUpperCase() : "");
                    currencyPerNight.setText(that.getString(R.string.book_trip_hotel_unit_per_night, hotelItem.roomRate.cost.currency.code).toUpperCase());
                    currencyChar.setText(UtilsApp.getCostString(hotelItem.lowestRoomRate));

                    // Each index with at least a whole unit of rating left shows that child as a
                    // full star, and a remainder below one shows the half-star view; a value of
                    // 3.5 gives full stars at indices 0 to 2 and the half star at index 3.
                    if (hotelItem.rating != null) {
                        // Hide any shown rating images
                        for (int iStar = 0; iStar < ratingLayout.getChildCount(); iStar++) {
                            // Resets every child the inflated layout marks visible, so only the
                            // stars chosen below appear.
                            ratingLayout.getChildAt(iStar).setVisibility(View.GONE);
                        }
                        // Show appropriate star images
                        for (int iStar = 0; iStar < hotelItem.rating.value; iStar++) {
                            if (((hotelItem.rating.value - iStar)) < 1) {
                                // Show half star
                                ratingLayout.findViewById(R.id.rating_half).setVisibility(View.VISIBLE);
                            } else {
                                // Show full star
                                ratingLayout.getChildAt(iStar).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    Drawable placeholder = ContextCompat.getDrawable(that, R.drawable.hotel_image_holder);
                    // Image
                    if (hotelItem.imageUrl != null) {
                        // Square target size from the item height, so 80 dp at density 2 gives 160
                        // px; onlyScaleDown leaves smaller images at their own size.
                        int imageSize = (int) (density * MAP_ITEM_HEIGHT);
                        String finalUrl = UtilsApp.buildImageUrl(hotelItem.imageUrl);
                        // The map draws the info window as a static image, so an image that
                        // arrives later only shows up after MarkerCallback redraws the window.
                        Picasso.get()
                                .load(finalUrl)
                                .resize(imageSize, imageSize)
                                .onlyScaleDown()
                                .placeholder(placeholder) // Image to show while loading
                                .into(image, new MarkerCallback(marker, finalUrl, image));
                    } else {
                        image.setImageDrawable(placeholder);
                    }

                    return layout;
                }

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }
            });

            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Same snippet-to-hotel lookup as the info window; an unmatched marker is
                    // ignored.
                    QBItemHotel hotelItem = null;
                    for (QBItemHotel hotel : mAdapter.getAllItems()) {
                        if (hotel.hotelId.toString().equals(marker.getSnippet())) {
                            hotelItem = hotel;
                            break;
                        }
                    }
                    if (hotelItem == null) return;

                    // Without loaded room rates, a request is started and the base fragment's
                    // mListener gets the result; otherwise the detail screen opens at once with
                    // the rates the item already holds.
                    if (UtilsApp.isListEmpty(hotelItem.roomRates)) {
                        new RequestRoomRates(getActivity(), hotelItem, mItineraryId, mSegmentId, false, mBookingParameter.getDestinationTypeCode(), mObservable, mListener);
                    } else {
                        Fragment fragment = BookTripHotelDetail.newInstance(hotelItem, mItineraryId, mSegmentId, false, mBookingParameter.getDestinationTypeCode(), mObservable);
                        replaceFragment(fragment, hotelItem.name.name, true, true);
                    }
                }
            });
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Stays registered with the shared observable from attach to detach and ignores the data
        // it receives.
        mObserver = new DataObserver() {
            @Override
            public void onChanged(Object data) {

            }
        };
        mObservable.registerObserver(mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mObserver != null) {
            mObservable.unregisterObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * MapView needs the host's pause, resume, save-state and destroy calls forwarded to work
     * correctly.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the adapter from calling into this fragment's map after it is destroyed; nulling
        // the field keeps the unregister from running twice.
        if (mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mDataSetObserver = null;
        }
        // Another instance may have replaced the shared activity reference, so it is cleared only
        // when it still refers to this fragment's activity.
        if (that == getActivity()) {
            that = null;
        }
        mMapView.onDestroy();
    }

    /**
     * Clears the map and adds one marker per hotel that has a location, with the hotel id as
     * snippet, while collecting the points into the bounds builder.
     */
    private void updateMapMarkers(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.clear();

            LatLngBounds.Builder mLatLngBoundsBuilder = new LatLngBounds.Builder();

            for (QBItemHotel hotel : mAdapter.getAllItems()) {
                if (hotel.location != null) {
                    LatLng latlng = new LatLng(hotel.location.latitude, hotel.location.longitude);
                    googleMap.addMarker(new MarkerOptions().position(latlng).snippet(hotel.hotelId + ""));
                    mLatLngBoundsBuilder.include(latlng);
                }
            }

            // build throws when no point was included, so with no located hotels the method stops
            // here, leaving the map empty and the earlier bounds in mLatLngBounds.
            try {
                mLatLngBounds = mLatLngBoundsBuilder.build();
            } catch (IllegalStateException e) {
                return;
            }

            // One-shot listener: a single hotel gives a bounds box of zero size, which would zoom
            // fully in, so the first camera change after framing is limited to zoom 18 and the
            // listener then removes itself.
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                    // Move camera out if zoom is too far in
                    if (position.zoom > 18f) {
                        googleMap.animateCamera(CameraUpdateFactory.zoomTo(18f));
                    }

                    googleMap.setOnCameraChangeListener(null);
                }
            });

            if (googleMap != null && mLatLngBounds != null) {
                // A right edge of zero means the view has not been laid out yet; framing is then
                // left to the first-layout listener, which reads mLatLngBounds.
                if (mMapView.getRight() > 0) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mLatLngBounds, mMapView.getRight(), mMapView.getBottom(), (int) (density * MAP_PADDING)));
                }
            }
        }
    }

    /*
     * This calls onSuccess() when the image has been loaded and placed into the ImageView.
     * This allows us to reopen the InfoWindow after the bitmap for the icon has been downloaded.
     */
    class MarkerCallback implements Callback {
        /**
         * Keeps the marker, the final URL and the target image view so the window can be redrawn
         * once the download finishes.
         */
        Marker marker = null;
        ImageView image;
        String url;

        MarkerCallback(Marker marker, String url, ImageView image) {
            this.marker = marker;
            this.url = url;
            this.image = image;
        }

        @Override
        public void onError(Exception e) {

        }

        @Override
        public void onSuccess() {
            // Only redraws a window that is still open; hiding and showing it again makes the map
            // call getInfoContents again and take a new image of the loaded picture.
            if (marker != null && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                Picasso.get().load(url).into(image);
                marker.showInfoWindow();
            }
        }
    }
}
