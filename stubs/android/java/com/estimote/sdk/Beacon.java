// Stand-in for the Estimote SDK (com.estimote.sdk.Beacon): one iBeacon as a scan reports it.
package com.estimote.sdk;

import java.util.UUID;

/**
 * Defines no equals or hashCode, so beacons with identical values compare unequal; Estimote's
 * Beacon compares UUID, major and minor.
 */
public class Beacon {

    private final UUID proximityUUID;
    private final String macAddress;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    public Beacon(UUID proximityUUID, String macAddress, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }
}
