package com.melmevik.Serko.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.core.Const;

/**
 * Gets one location fix for a concierge request and hands it to the context, which must implement
 * OnGPSReturned (BaseActivity, AlarmService). Every fix is also kept in AppApplication.locationGPS.
 * <p>
 * A last known fix younger than Const.Timeout.GPS_FIX_EXPIRY is returned at once. Otherwise the
 * enabled providers are asked for updates; the first fix is returned, or, when none arrives within
 * Const.Timeout.GPS_DEFAULT_INTERVAL, the newest last known fix (possibly null). Without location
 * permission the last stored fix (possibly null) is returned at once.
 */
public class GpsTracker implements LocationListener {
    private static final String TAG = GpsTracker.class.getSimpleName();

    public interface OnGPSReturned {
        void gpsReturnedData(Location location, Action action);
    }

    private final Context context;
    /**
     * True when the tracker runs for a screen: a missing location permission is then requested
     * from the user (Const.Requests.REQ_GPS_PERMISSION).
     */
    private final boolean interactive;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Action action;
    private boolean waiting;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "No location update in time, using last known location");
            returnLocation(getLastKnownLocation());
        }
    };

    public GpsTracker(Context context, boolean interactive) {
        this.context = context;
        this.interactive = interactive;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startTrackerUpdates(Action action) {
        this.action = action;
        stopTrackerUpdates();

        if (!hasPermission()) {
            Log.e(TAG, "No location permission");
            if (interactive && context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        Const.Requests.REQ_GPS_PERMISSION);
            }
            returnLocation(AppApplication.locationGPS);
            return;
        }

        Location lastKnown = getLastKnownLocation();
        if (lastKnown != null && System.currentTimeMillis() - lastKnown.getTime() < Const.Timeout.GPS_FIX_EXPIRY) {
            returnLocation(lastKnown);
            return;
        }

        waiting = true;
        boolean requested = false;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager != null && locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, Const.Timeout.GPS_DEFAULT_INTERVAL, 0, this, Looper.getMainLooper());
                    requested = true;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Location updates not available: " + e.getMessage());
        }

        if (requested) {
            handler.postDelayed(timeout, Const.Timeout.GPS_DEFAULT_INTERVAL);
        } else {
            returnLocation(lastKnown);
        }
    }

    /**
     * Safe to call at any time, also when no updates are running.
     */
    public void stopTrackerUpdates() {
        waiting = false;
        handler.removeCallbacks(timeout);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Log.e(TAG, "removeUpdates: " + e.getMessage());
            }
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The newest fix of all providers, or null.
     */
    private Location getLastKnownLocation() {
        Location best = null;
        if (locationManager == null || !hasPermission()) {
            return null;
        }
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "getLastKnownLocation: " + e.getMessage());
        }
        return best;
    }

    private void returnLocation(Location location) {
        stopTrackerUpdates();
        if (location != null) {
            AppApplication.locationGPS = location;
        }
        if (context instanceof OnGPSReturned) {
            ((OnGPSReturned) context).gpsReturnedData(location, action);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (waiting) {
            returnLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
