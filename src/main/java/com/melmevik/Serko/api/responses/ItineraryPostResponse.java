/*
 * Reply to creating an itinerary: its id, the agency phone number and a list of search texts.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItineraryPostResponse {
	public int itineraryId;
	public String agencyPhoneNumber;
	public List<String> searchTexts;
}
