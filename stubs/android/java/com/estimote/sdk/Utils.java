// Stand-in for the Estimote SDK (com.estimote.sdk.Utils): distance from signal strength.
package com.estimote.sdk;

public final class Utils {

    private Utils() {
    }

    /**
     * Distance in metres by the log-distance path-loss model with exponent 2: measured power is
     * the RSSI at 1 m, so d = 10^((measuredPower - rssi) / 20). An RSSI of 0 (no reading) gives -1.
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        return Math.pow(10, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }
}
