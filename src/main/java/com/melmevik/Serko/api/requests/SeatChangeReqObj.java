/*
 * Seat change request holding the new seat number as a string.
 */
package com.melmevik.Serko.api.requests;

public class SeatChangeReqObj {

    public String seatNumber;

}
