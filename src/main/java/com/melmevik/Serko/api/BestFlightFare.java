/*
 * Serializable summary of a best flight fare: airline, flight number, departure time and amount.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class BestFlightFare implements Serializable {
    private static final long serialVersionUID = 5433518212442757366L;
    public String airline;
    public String flightNumber;
    public LocationDateTime departureDateTime;
    public Amount amount;
}
