// Stand-in for the Estimote SDK (com.estimote.sdk.BeaconManager): there is no Bluetooth scan; the
// beacons in the static list beaconsInRange (empty unless a test fills it) are the ones in range.
// connect reports onServiceReady. While a region is ranged or monitored the stand-in scans once a
// second, as the real service does: each scan reports the held beacons of every ranged region to the
// ranging listener, and onEnteredRegion / onExitedRegion when a monitored region gains its first
// held beacon or loses its last. All reports come on the main thread, after the call returns.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    private static final long SCAN_PERIOD_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Region> rangedRegions = new ArrayList<>();
    /** Monitored regions, each with whether a held beacon was in it at the last scan. */
    private final Map<Region, Boolean> monitoredRegions = new LinkedHashMap<>();
    private boolean scanning;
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
        if (!rangedRegions.contains(region)) rangedRegions.add(region);
        scan();
    }

    public void stopRanging(Region region) {
        rangedRegions.remove(region);
    }

    public void startMonitoring(final Region region) {
        monitoredRegions.put(region, false);
        scan();
    }

    public void stopMonitoring(Region region) {
        monitoredRegions.remove(region);
    }

    /** Starts the scan cycle, unless it runs; it stops when nothing is ranged or monitored. */
    private void scan() {
        if (scanning) return;
        scanning = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
                    scanning = false;
                    return;
                }
                for (Region region : new ArrayList<>(rangedRegions)) {
                    if (rangingListener != null) rangingListener.onBeaconsDiscovered(region, beaconsIn(region));
                }
                for (Region region : new ArrayList<>(monitoredRegions.keySet())) {
                    List<Beacon> found = beaconsIn(region);
                    Boolean inside = monitoredRegions.get(region);
                    if (inside == null || inside != found.isEmpty()) continue;
                    monitoredRegions.put(region, !found.isEmpty());
                    if (monitoringListener == null) continue;
                    if (found.isEmpty()) monitoringListener.onExitedRegion(region);
                    else monitoringListener.onEnteredRegion(region, found);
                }
                handler.postDelayed(this, SCAN_PERIOD_MILLIS);
            }
        });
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
