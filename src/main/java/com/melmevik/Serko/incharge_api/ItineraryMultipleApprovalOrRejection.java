/*
 * Holds one result per itinerary from a multiple approval or rejection; unknown JSON keys are
 * skipped.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItineraryMultipleApprovalOrRejection
{
    public ArrayList<ItinerarySingleApprovalOrRejection> results;
}
