/*
 * Identifies a flight, segment and fare to validate, optionally with upgrade options.
 */
package com.melmevik.Serko.api;

public class ValidateFlightFare {
    public boolean includeUpgradeOptions;
    public int flightId;
    public int segmentNo;
    public int fareId;
}
