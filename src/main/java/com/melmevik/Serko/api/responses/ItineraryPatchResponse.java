/*
 * Reply to patching an itinerary, carrying only the updated hotel summary; unknown keys are
 * ignored.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.HotelSummaryResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItineraryPatchResponse {
	public HotelSummaryResponse hotelSummary;
}
