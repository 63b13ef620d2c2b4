/*
 * Holds the search status of an itinerary, typed with the ItinerarySearchStatus declared inside
 * GetItinerarySearchStatusRequest.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.network.requests.GetItinerarySearchStatusRequest;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItinerarySearchStatusResponse {
	public GetItinerarySearchStatusRequest.ItinerarySearchStatus status;
}
