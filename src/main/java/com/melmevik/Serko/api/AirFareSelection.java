package com.melmevik.Serko.api;

/**
 * Identifies one fare by its segment, flight and fare ids.
 */
public class AirFareSelection {
    public int segmentId;
    public int flightId;
    public int fareId;
    public boolean isSelected;    // True if selected or re-selected to book
}
