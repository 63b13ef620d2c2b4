/*
 * Request to validate the chosen fares for a flight change within a booking and session.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.ValidateFlightFare;

import java.util.List;

public class AirChangeValidateReqObj {

    public int bookingId;
    public List<ValidateFlightFare> fares;
    public int sessionId;

}
