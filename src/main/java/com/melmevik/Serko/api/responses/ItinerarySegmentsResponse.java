/*
 * Segments of an itinerary with any warnings, plus flags that say whether the traveller must pick
 * an airfare and whether hotels are hidden.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.QBSegment;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItinerarySegmentsResponse {
	public int itineraryId;
	public List<String> warnings;
	public List<QBSegment> segments;
	public boolean forceTravellerToSelectAirfare;
	public boolean hideHotels;
}
