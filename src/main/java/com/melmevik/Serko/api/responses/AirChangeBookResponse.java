/*
 * Result of booking a flight change: a success flag, a reason and the booking id.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AirChangeBookResponse {

    public boolean success;
    public String reason;
    public int bookingId;
}
