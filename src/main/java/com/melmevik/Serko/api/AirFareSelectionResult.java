/*
 * Serializable result of selecting a fare for one segment and flight, with a flag for a changed
 * price.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class AirFareSelectionResult implements Serializable {
    private static final long serialVersionUID = -2136817993914369637L;

    public int segmentId;
    public int flightId;
    public QBFlightFare fare;
    public BestFlightFare bestFare; // Available if hasPriceChanged = true
    public boolean hasPriceChanged;
}
