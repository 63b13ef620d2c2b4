package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * List of itinerary approval summaries
*/
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItineraryApprovalSummaryList
{
    /**
     * Filled from the JSON key of the same name, and stays null if the response lacks that key.
     */
    public ArrayList<ItineraryApprovalSummary> itineraryApprovalSummaries;
}
