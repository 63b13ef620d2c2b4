/*
 * Shows one location on an embedded Google map with a marker, plus buttons that start navigation
 * there or request nearby taxis. One factory builds a plain map whose quick-booking flag hides the
 * top area. The other builds a concierge card, which uses a different layout and decides from the
 * card type and the travel-mode preference whether the taxi button shows. The fragment forwards
 * its lifecycle calls to the MapView, and onClick handles both buttons. An adapter passed to
 * setInfoWindowAdapter is kept and applied again to each new map view.
 */
package com.melmevik.Serko.fragments.booking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.TaxiOptionsAdapter;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.PreferredTransport;
import com.melmevik.Serko.api.Taxis;
import com.melmevik.Serko.api.conciergecards.AirportTransitCard;
import com.melmevik.Serko.api.conciergecards.HotelTransitCard;
import com.melmevik.Serko.api.requests.TaxisReqObj;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.GeneralRequestListener;
import com.melmevik.Serko.util.PrefUtils;

import io.reactivex.Observable;

import java.util.Locale;

public class MapFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Captured in onCreate and used for dialogs, toasts and starting activities from click and
     * network callbacks.
     */
    private Activity activity;
    private Bundle mBundleData;
    private View mRootView;
    private MapView mMapView;
    /**
     * Built in onCreate from the latitude and longitude arguments; used for the camera, the
     * marker, navigation and the taxi request.
     */
    private GeoLocation mLocation;
    /**
     * Holds the last adapter passed to setInfoWindowAdapter, which onCreateView applies again
     * whenever the map view is recreated.
     */
    private GoogleMap.InfoWindowAdapter mMapInfoAdapter;
    private boolean mIsQuickBooking;
    private TextView mTextTop;

    public MapFragment() {
        // Required empty constructor
    }

    public static Fragment newInstance(final GeoLocation _location, final String _ga, final String markerTitle, final boolean isQuickBooking) {
        Bundle bundle = new Bundle();
        // A null location is stored as 0, 0, so the map then centres on that point.
        bundle.putDouble("latitude", _location != null ? _location.latitude : 0);
        bundle.putDouble("longitude", _location != null ? _location.longitude : 0);
        bundle.putString("ga", _ga);
        bundle.putString("marker_title", UtilsText.chkNull(markerTitle));
        bundle.putBoolean("quick_booking", isQuickBooking);
        Fragment fragment = new MapFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Card variant: it sets no quick-booking flag, so the top area stays visible, and it records
     * which entry of the application card list the map belongs to.
     */
    public static Fragment newInstance(final GeoLocation _location, final String _ga, final String markerTitle, String conciergeTitle, int arrayIndex, boolean isOpenAsCard) {
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", _location != null ? _location.latitude : 0);
        bundle.putDouble("longitude", _location != null ? _location.longitude : 0);
        bundle.putString("ga", _ga);
        bundle.putString("marker_title", UtilsText.chkNull(markerTitle));
        bundle.putString("concierge_title", conciergeTitle);
        bundle.putInt("array_index", arrayIndex);
        bundle.putBoolean("open_as_card", isOpenAsCard);
        Fragment fragment = new MapFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        mBundleData = getArguments();
        if (mBundleData == null) return;

        // Bundle.getString with a default returns "" for a missing or null value, so the screen is
        // reported only when a non-empty name was given.
        if (!mBundleData.getString("ga", "").isEmpty()) {
            setCurrentScreen(mBundleData.getString("ga"), null);
        }

        mLocation = new GeoLocation(mBundleData.getDouble("latitude"), mBundleData.getDouble("longitude"));
        mIsQuickBooking = mBundleData.getBoolean("quick_booking", false);

        setTitleText(getArguments().getString("marker_title", ""));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        boolean isOpenedAsCard = mBundleData.getBoolean("open_as_card", false);
        // Card mode inflates a different layout; both layouts are expected to contain the button,
        // top layout and map view ids looked up below.
        if (isOpenedAsCard) {
            mRootView = inflater.inflate(R.layout.concierge_transit, container, false);
        } else {
            mRootView = inflater.inflate(R.layout.fragment_map, container, false);
        }

        LinearLayout buttonDirections = (LinearLayout) mRootView.findViewById(R.id.btnDirections);
        LinearLayout buttonCallTaxi = (LinearLayout) mRootView.findViewById(R.id.btnCallTaxi);
        buttonDirections.setOnClickListener(this);
        ViewGroup zoneTop = (ViewGroup) mRootView.findViewById(R.id.topLayout);
        zoneTop.setVisibility(mIsQuickBooking ? View.GONE : View.VISIBLE);

        //Only make changes for concierge map
        if (isOpenedAsCard) {

            //Anything to do with the top layout can be here
            int arrayIndex = mBundleData.getInt("array_index", -1);
            mTextTop = (TextView) mRootView.findViewById(R.id.textTop);
            mTextTop.setText(mBundleData.getString("concierge_title"));
            // Only transit cards decide the taxi button here; for any other card the button keeps
            // its layout visibility and gets no click listener. A saved TRAVEL_MODE preference
            // takes precedence; an empty preference falls back to the profile's preferred
            // transport, and only Taxi, from either source, shows the button.
            if (AppApplication.getCards().get(arrayIndex) instanceof AirportTransitCard || AppApplication.getCards().get(arrayIndex) instanceof HotelTransitCard) {
                if (PrefUtils.getStringPreferences("TRAVEL_MODE", "").equals(PreferredTransport.Taxi.toString())) {
                    buttonCallTaxi.setVisibility(View.VISIBLE);
                    buttonCallTaxi.setOnClickListener(this);
                } else if (PrefUtils.getStringPreferences("TRAVEL_MODE", "").equals("") && AppApplication.getProfile().travellerExperience.preferredTransport.equals(PreferredTransport.Taxi.toString())) {
                    buttonCallTaxi.setVisibility(View.VISIBLE);
                    buttonCallTaxi.setOnClickListener(this);
                } else {
                    buttonCallTaxi.setVisibility(View.GONE);
                    buttonCallTaxi.setOnClickListener(null);
                }
            }

        } else {
            // Outside card mode the taxi button always gets the click listener, and its visibility
            // comes from the layout.
            buttonCallTaxi.setOnClickListener(this);
        }


        // Gets the MapView from the XML layout and creates it
        MapsInitializer.initialize(getActivity());
        // onCreateView can run again on the same instance, so the previous MapView is destroyed
        // before the one from the fresh layout replaces it.
        if (mMapView != null) mMapView.onDestroy();
        mMapView = mRootView.findViewById(R.id.mapView);
        // The Maps SDK needs the host's lifecycle calls forwarded to the MapView: onCreate here,
        // then onResume, onPause, onSaveInstanceState and onDestroy below.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(map -> {
            // Either location permission is enough to enable the my-location layer; it stays off
            // only when neither permission is granted.
            boolean hasCoarse = (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean hasFine = (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            LatLng hotel = new LatLng(mLocation.latitude, mLocation.longitude);
            map.getUiSettings().setZoomControlsEnabled(true);
            // The camera is centred on the location at zoom level 14.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(hotel, 14));
            //noinspection MissingPermission
            map.setMyLocationEnabled(hasCoarse || hasFine);
            map.addMarker(new MarkerOptions().position(hotel).title(mBundleData.getString("marker_title")));
        });

        // Applies an adapter that was set before this view existed, or on an earlier view.
        if (mMapInfoAdapter != null) {
            setInfoWindowAdapter(mMapInfoAdapter);
        }
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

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
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnDirections:
                // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale,
                // and %f prints six decimals, so 51.5 and -0.12 become
                // "google.navigation:q=51.500000,-0.120000".
                String path = String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", mLocation.latitude, mLocation.longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(activity, activity.getString(R.string.alert_unsupported_device), Toast.LENGTH_SHORT).show();
                    Log.e("navigation", "ActivityNotFoundException for :" + path);
                    UtilsApp.trackGAEvent("Error", "Call_Handler_Error", "");

                }
                break;

            case R.id.btnCallTaxi:
                // The progress indicator is turned off again in both the success and the failure
                // callback.
                showProgress(true);

                final TaxisReqObj req = new TaxisReqObj(mLocation);
                final GeneralRequestListener<Taxis> listener = new GeneralRequestListener<Taxis>() {
                    @Override
                    public void onRequestFailure(final Throwable t) {
                        Log.e(getClass().getName(), " onRequestFailure");
                        showProgress(false);
                        UtilsApp.processErrorResponse(activity, t);
                    }

                    @Override
                    public void onRequestSuccess(final Taxis taxis) {
                        showProgress(false);

                        final TaxiOptionsAdapter taxiAdapter = new TaxiOptionsAdapter(activity, taxis.taxis);
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setTitle(activity.getString(R.string.alert_call_taxi))
                                .setNegativeButton(activity.getString(R.string.alert_cancel), new CancelDialogClickListener())
                                .setSingleChoiceItems(taxiAdapter, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int position) {
                                        UtilsApp.makePhoneCall(activity, taxiAdapter.getItem(position).phone);
                                        dialog.dismiss();
                                    }
                                });
                        alert.show();
                    }
                };
                // flatMap defers the postTaxis call until subscription; the ApiClient scheduler
                // transformer is applied, and the subscription is handed to addDisposable.
                addDisposable(Observable.just(true)
                        .flatMap(__ -> ApiClient.getApiService().postTaxis(req))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(listener::onRequestSuccess, listener::onRequestFailure)
                );
                break;
        }
    }

    public void setInfoWindowAdapter(final GoogleMap.InfoWindowAdapter adapter) {
        // Before a view exists, the adapter is only stored, and onCreateView applies it once the
        // map is created.
        if (mMapView != null) {
            mMapView.getMapAsync(map -> map.setInfoWindowAdapter(adapter));
        }
        mMapInfoAdapter = adapter;
    }
}
