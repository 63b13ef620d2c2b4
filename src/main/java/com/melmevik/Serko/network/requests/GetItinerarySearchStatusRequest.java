package com.melmevik.Serko.network.requests;

/**
 * Holds the search status values of GET travel/itineraries/{itineraryId}/segments/searchStatus
 * (api.responses.ItinerarySearchStatusResponse). The constant names are the wire values.
 */
public class GetItinerarySearchStatusRequest {

    public static enum ItinerarySearchStatus {
        SearchInProgress,
        SearchCompleted,
        SearchFailed
    }
}
