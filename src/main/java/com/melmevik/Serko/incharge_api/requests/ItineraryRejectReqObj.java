/*
 * Pairs one itinerary id with the reason given for rejecting it.
 */
package com.melmevik.Serko.incharge_api.requests;

public class ItineraryRejectReqObj {

    public int itineraryId;

    public String reason;

    public ItineraryRejectReqObj(int itineraryId, String reason) {
        this.itineraryId = itineraryId;
        this.reason = reason;

    }
}
