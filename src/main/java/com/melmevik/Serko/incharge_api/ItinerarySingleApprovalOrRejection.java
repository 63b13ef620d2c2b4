/*
 * Outcome for one itinerary: its id, whether the action succeeded, and a reason text.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItinerarySingleApprovalOrRejection
{
    public int itineraryId;
    public boolean success;
    public String reason;
}
