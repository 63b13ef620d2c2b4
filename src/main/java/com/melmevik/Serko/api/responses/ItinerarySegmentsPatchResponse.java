/*
 * Reply to patching itinerary segments: any warnings, the available air credit, the results of the
 * air fare and hotel rate selections, and the terms and conditions that apply.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.AirFareSelectionResult;
import com.melmevik.Serko.api.Amount;
import com.melmevik.Serko.api.HotelRateSelectionResult;
import com.melmevik.Serko.api.TermsAndConditions;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItinerarySegmentsPatchResponse {
	public int itineraryId;
	public List<String> warnings;
	public Amount availableAirCredit;
	public List<AirFareSelectionResult> airFareSelections;
	public List<HotelRateSelectionResult> hotelRateSelections;
	public List<TermsAndConditions> termsAndConditions;
}
