// Stand-in for the Estimote SDK (com.estimote.sdk.BeaconManager): there is no Bluetooth scan; the
// beacons in the static list beaconsInRange (empty unless a test fills it) are the ones in range.
// connect reports onServiceReady, startRanging reports the held beacons in the region once to the
// ranging listener, and startMonitoring reports onEnteredRegion when any held beacon is in the
// region. All reports come on the main thread, after the call returns, as the real service does.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    /** The beacons the stand-in reports as in range. */
    public static final List<Beacon> beaconsInRange = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Region> rangedRegions = new ArrayList<>();
    private final List<Region> monitoredRegions = new ArrayList<>();
    private RangingListener rangingListener;
    private MonitoringListener monitoringListener;

    public BeaconManager(Context context) {
    }

    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void connect(final ServiceReadyCallback callback) {
        handler.post(callback::onServiceReady);
    }

    public void disconnect() {
        rangedRegions.clear();
        monitoredRegions.clear();
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public void startRanging(final Region region) {
        rangedRegions.add(region);
        handler.post(() -> {
            if (rangedRegions.contains(region) && rangingListener != null) {
                rangingListener.onBeaconsDiscovered(region, beaconsIn(region));
            }
        });
    }

    public void stopRanging(Region region) {
        rangedRegions.remove(region);
    }

    public void startMonitoring(final Region region) {
        monitoredRegions.add(region);
        handler.post(() -> {
            List<Beacon> found = beaconsIn(region);
            if (monitoredRegions.contains(region) && monitoringListener != null && !found.isEmpty()) {
                monitoringListener.onEnteredRegion(region, found);
            }
        });
    }

    public void stopMonitoring(Region region) {
        monitoredRegions.remove(region);
    }

    /** The held beacons that lie in the region. */
    public static List<Beacon> beaconsIn(Region region) {
        List<Beacon> found = new ArrayList<>();
        synchronized (beaconsInRange) {
            for (Beacon beacon : beaconsInRange) {
                if (region.contains(beacon)) {
                    found.add(beacon);
                }
            }
        }
        return found;
    }
}
