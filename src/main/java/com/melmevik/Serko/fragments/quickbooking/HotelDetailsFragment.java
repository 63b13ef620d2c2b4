/*
 * Shows one hotel's details: a photo pager with a page indicator, a small map with a marker at the
 * hotel's location, the name, distance, rating and address, and paragraphs of description.
 * newInstance sets the hotel and destination code straight on the instance, and onCreate pops the
 * back stack when no hotel is set. The views are built once in onCreateView and then reused. A
 * local broadcast "ACTION_UPDATED_HOTEL_DETAILS" that carries a new hotel replaces mHotel and
 * refreshes only the address and description text. Tapping the map or marker opens a full map
 * screen, and tapping the shown photo opens an image viewer at that index.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Paragraph;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.RoomRate;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.fragments.booking.MapFragment;
import com.melmevik.Serko.widget.pageindicator.PageIndicatorView;
import com.melmevik.Serko.widget.rating.RatingView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HotelDetailsFragment extends BaseFragment implements OnMapReadyCallback, ViewPager.OnPageChangeListener {
    private MapView mMapView;
    private ViewGroup mRootView;
    private ViewGroup mMapLayout;
    private ViewGroup mRatingLayout;
    private TextView mDetailsText;
    private ViewPager mViewPager;
    private PhotoAdapter mPagerAdapter;
    private PageIndicatorView mPageIndicator;

    private BroadcastReceiver  mReceiver;
    private QBItemHotel mHotel;
    private String mDestinationCode;

    /**
     * The values go into fields rather than an arguments Bundle. If the system recreates the
     * fragment with its no-argument constructor, mHotel is null and onCreate pops the back stack.
     */
    public static Fragment newInstance(QBItemHotel hotel, String destinationCode) {
        HotelDetailsFragment f = new HotelDetailsFragment();
        f.mDestinationCode = destinationCode;
        f.mHotel = hotel;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( mHotel == null ) {
            popBackStack();
            return;
        }

        // When UtilsApp.isListEmpty reports no image URLs, a single null entry is added. The pager
        // then has one page, which shows the placeholder, and the indicator counts one page
        // instead of zero.
        if ( UtilsApp.isListEmpty(mHotel.imageUrls) ) {
            mHotel.imageUrls = new ArrayList<>();
            mHotel.imageUrls.add(null);
        }
    }

    @Override
    public void onDestroy() {
        // MapView needs the host's lifecycle calls forwarded to it. It is destroyed before
        // super.onDestroy, in the same before-super order that onPause uses.
        if ( mMapView != null )
            mMapView.onDestroy();

        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept across view re-creation, for example when returning from the
        // back stack. In that case setup is skipped, and the map, pager and texts keep their
        // earlier state.
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_hotel_details, container, false);
            mMapLayout = (ViewGroup) mRootView.findViewById(R.id.map_layout);
            mRatingLayout = (ViewGroup) mRootView.findViewById(R.id.rating_layout);
            mDetailsText = (TextView) mRootView.findViewById(R.id.details_text);
            mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager);
            mPageIndicator = (PageIndicatorView) mRootView.findViewById(R.id.page_indicator);

            // After onCreate the list holds at least one entry, so the indicator shows at least
            // one page.
            mPageIndicator.setSize(
                    mHotel.imageUrls != null ? mHotel.imageUrls.size() : 0);

            setUpMapLayout();
            setUpRatingLayout();
            setUpDetails();
            setUpViewPager();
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

        // The receiver is created and registered at most once per attachment and is removed in
        // onDetach. Any intent with the action but without a "hotel_details" extra is ignored.
        if ( mReceiver == null ) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ( intent.getSerializableExtra("hotel_details") != null ) {
                        mHotel = (QBItemHotel) intent.getSerializableExtra("hotel_details");
                        // updateDetails reads mMapLayout and mDetailsText, which are only assigned
                        // in onCreateView.
                        updateDetails();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_UPDATED_HOTEL_DETAILS");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if ( mReceiver != null ) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // MapView is resumed after super.onResume and paused before super.onPause, so the map runs
        // only while the fragment does.
        if ( mMapView != null )
            mMapView.onResume();
    }

    @Override
    public void onPause() {
        if ( mMapView != null )
            mMapView.onPause();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Keeps the indicator dot on the page the pager settled on.
        mPageIndicator.setCurrentPage(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called after getMapAsync in setUpMapLayout. The toolbar and zoom controls are turned
        // off, so the small map serves only as a preview, and any tap leads to viewMapFragment.
        MapsInitializer.initialize(getActivity());

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                viewMapFragment();
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                viewMapFragment();
                // Returning true consumes the marker click, so the map's default behaviour of
                // centring on the marker and opening its info window does not run.
                return true;
            }
        });

        LatLng l =  mHotel.location.toLatLng();
        // Centres the camera on the hotel at zoom level 14 and drops a single marker there.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(l, 14));

        MarkerOptions markerOptions = new MarkerOptions()
                .position(l);
        googleMap.addMarker(markerOptions);
    }

    /////////////////////////////////////////////////////////////
    // private
    /////////////////////////////////////////////////////////////

    private void setUpMapLayout() {
        TextView address = (TextView) mMapLayout.findViewById(R.id.address);

        // MapView.onCreate must run before getMapAsync. Passing null means no saved map state is
        // restored.
        mMapView = (MapView) mMapLayout.findViewById(R.id.mapView);
        if ( mMapView != null ) {
            mMapView.onCreate(null);
            mMapView.getMapAsync(this);
        }

        // Each address line is followed by a newline, so ["A", "B"] becomes "A\nB\n". With no
        // additionalDetails the address view keeps its layout text.
        if ( mHotel.additionalDetails != null ) {
            StringBuilder addressString = new StringBuilder();
            for ( String line : mHotel.additionalDetails.address )
                addressString.append(line + "\n");
            address.setText(addressString.toString());
        }
    }

    private void setUpRatingLayout() {
        TextView name = (TextView) mRatingLayout.findViewById(R.id.summary);
        TextView distance = (TextView) mRatingLayout.findViewById(R.id.distance);
        TextView fromCbd = (TextView) mRatingLayout.findViewById(R.id.from_cbd);
        RatingView rating = (RatingView) mRatingLayout.findViewById(R.id.rating_view);

        name.setText(mHotel.name.name);
        // distanceInKm is an object here, and its toString form is shown as is. The "from CBD"
        // label is the string resource formatted with mDestinationCode.
        distance.setText(mHotel.distanceInKm.toString());
        fromCbd.setText(getString(R.string.hotel_details_from_cbd_text, mDestinationCode));
        rating.setValue(mHotel.rating.value);
    }

    private void setUpDetails() {
        // Each paragraph writes its heading and a blank line, then each of its lines with a
        // newline, then one more blank line. A heading "H" with lines "a" and "b" gives
        // "H\n\na\nb\n\n". With no additionalDetails the existing text is left untouched.
        if ( mHotel.additionalDetails != null ) {
            StringBuilder details = new StringBuilder();
            for ( Paragraph p : mHotel.additionalDetails.details ) {
                details.append(p.heading + "\n\n");
                for ( String line : p.lines ) {
                    details.append(line + "\n");
                }
                details.append("\n");
            }
            mDetailsText.setText(details.toString());
        }
    }

    private void setUpViewPager() {
        // setData copies the URLs into the adapter's own list. This fragment is registered as the
        // page listener so that onPageSelected can move the indicator.
        mPagerAdapter = new PhotoAdapter(getActivity());
        mPagerAdapter.setData(mHotel.imageUrls);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setAdapter(mPagerAdapter);
    }

    private void updateDetails() {
        // Repeats the address building of setUpMapLayout and then rebuilds the description. The
        // map position, name, distance, rating and photos still reflect the earlier hotel.
        TextView address = (TextView) mMapLayout.findViewById(R.id.address);

        if ( mHotel.additionalDetails != null ) {
            StringBuilder addressString = new StringBuilder();
            for ( String line : mHotel.additionalDetails.address )
                addressString.append(line + "\n");
            address.setText(addressString.toString());
        }

        setUpDetails();
    }

    private void viewMapFragment() {
        // Info windows on the full map are drawn by HotelMapInfoAdapter. That adapter always
        // renders this fragment's current mHotel.
        MapFragment f = (MapFragment) MapFragment.newInstance(mHotel.location, "Hotel_Map",
                mHotel.name.name, true);
        f.setInfoWindowAdapter(new HotelMapInfoAdapter(getActivity()));
        replaceFragment(f, null, true, true);
    }

    private void viewImageFragment(int i) {
        // Passes the whole URL list, which may include the single null entry added in onCreate,
        // together with the placeholder drawable and the index to start at.
        Fragment f = ImageViewFragment.newInstance(
                mHotel.imageUrls, R.drawable.hotel_image_holder, i);
        replaceFragment(f, null, true, true);
    }

    /////////////////////////////////////////////////////////////
    // Inner
    /////////////////////////////////////////////////////////////

    final class HotelMapInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mWindow;
        /**
         * One contents view is inflated per adapter and reused for every info window, being
         * re-rendered on each request.
         */
        private final View mContents;
        private final Context mContext;
        private Marker mMarker;

        public HotelMapInfoAdapter(Context ctx) {
            mContext = ctx;
            mWindow = LayoutInflater.from(mContext).inflate(R.layout.view_hotel_info_contents, null, false);
            mContents = LayoutInflater.from(mContext).inflate(R.layout.view_hotel_info_contents, null, false);
        }

        @Override
        public View getInfoWindow(Marker m) {
            // Returning null keeps the map's default info window frame, so the map then asks
            // getInfoContents for the inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker m) {
            render(m, mContents);
            return mContents;
        }

        /**
         * Every marker shows the fragment's current hotel; the marker is kept only to refresh its
         * info window once the photo loads.
         */
        private void render(Marker marker, View view) {
            mMarker = marker;
            render(mHotel, view);
        }

        private void render(QBItemHotel hotel, View view) {
            final ImageView hotelImage = (ImageView) view.findViewById(R.id.hotel_image);
            RatingView ratingView = (RatingView) view.findViewById(R.id.rating_view);
            TextView hotelName = (TextView) view.findViewById(R.id.hotel_name);
            TextView fareAmount = (TextView) view.findViewById(R.id.fare_amount);
            TextView currencyPerNight = (TextView) view.findViewById(R.id.currency_per_night);

            Drawable holder = ContextCompat.getDrawable(mContext, R.drawable.hotel_image_holder);
            // Without an imageUrl the placeholder is set directly. Otherwise Picasso loads the
            // address produced by UtilsApp.buildImageUrl into the view.
            if ( hotel.imageUrl != null ) {
                final Marker marker = mMarker;
                // The map draws an info window as a snapshot taken when getInfoContents returns.
                // If Picasso finds the image in its memory cache, it calls onSuccess during into()
                // while loadingSync is still true, and the image is already in that snapshot. A
                // later asynchronous success sees the flag cleared and calls showInfoWindow again,
                // so the map asks for the contents once more and captures the loaded photo.
                final boolean[] loadingSync = { true };
                Picasso.get()
                        .load(UtilsApp.buildImageUrl(hotel.imageUrl))
                        .placeholder(holder)
                        .into(hotelImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                if ( !loadingSync[0] && marker != null && marker.isInfoWindowShown() )
                                    marker.showInfoWindow();
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
                loadingSync[0] = false;
            } else
                hotelImage.setImageDrawable(holder);

            hotelName.setText(hotel.name.name);
            ratingView.setValue(hotel.rating.value);

            // The fare and per-night text are set only when a room rate with a cost exists.
            // Otherwise these two views keep whatever the reused contents view last held.
            RoomRate rate = hotel.getRoomRate();
            if ( rate != null && rate.cost != null ) {
                fareAmount.setText(UtilsApp.getCostString(rate.cost));
                currencyPerNight.setText(mContext.getString(R.string.book_trip_hotel_unit_per_night , rate.cost.getCurrencyCode()));
            }
        }
    }

    /**
     * Supplies one ImageView page per URL. Views are cached by position in mViews, so a page that
     * scrolls back into range is re-added without loading its image again.
     */
    final class PhotoAdapter extends PagerAdapter {
        private static final String TAG = "PhotoAdapter";
        private static final boolean DEBUG = false;
        private final Context mContext;
        /**
         * Indexed by page position. Positions not yet built hold null.
         */
        private List<View> mViews = new LinkedList<>();

        private List<String> mImageUrls = new LinkedList<>();
        private int mCurrentItem = 0;

        public PhotoAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem (ViewGroup container, final int position){
            View view = null;
            // Reuses the cached view when this position has already been built.
            if (mViews.size() > position) {
                view = mViews.get(position);
            }
            if (view == null) {
                view = new ImageView(mContext);
                ImageView imageView = (ImageView) view;
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String url = getItem(position);
                // URLs that UtilsText.isEmpty reports empty, such as the null placeholder entry,
                // get the placeholder drawable instead of a Picasso load.
                if (!UtilsText.isEmpty(url)) {
                    Picasso.get()
                            .load(url)
                            .placeholder(ContextCompat.getDrawable(mContext, R.drawable.hotel_image_holder))
                            .into(imageView);
                } else
                    imageView.setImageResource(R.drawable.hotel_image_holder);

                // Pads the cache with nulls up to the position so that set() cannot go out of
                // range. With size 1 and position 3, nulls are added at 1, 2 and 3, and then index
                // 3 is replaced.
                while (mViews.size() <= position) {
                    mViews.add(null);
                }
                mViews.set(position, view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem (ViewGroup container,int position, Object object){
            // Only detaches the view from the pager. The view stays in mViews for reuse.
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem (ViewGroup container,final int position, Object object){
            // The pager calls this for the page being shown, and the listener is replaced each
            // time. A tap therefore opens the image viewer at that page's position.
            View v = (View) object;
            if ( v != null ) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewImageFragment(position);
                    }
                });
            }
            mCurrentItem = position;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public int getCount() {
            return mImageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        /**
         * Set the data to show in the adapter.
         * @param urls The URLs for the photos to show
         */
        public void setData(List<String> urls) {
            // Replaces the URL list and tells the pager to recount pages through getCount.
            mImageUrls.clear();
            mImageUrls.addAll(urls);
            notifyDataSetChanged();
        }

        public String getItem(int i) {
            return mImageUrls.get(i);
        }
    }
}
