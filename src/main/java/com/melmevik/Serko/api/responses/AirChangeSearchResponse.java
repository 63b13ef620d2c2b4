/*
 * Search results for a flight change: the available segments plus the session id that identifies
 * this search.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.AirAvailabilitySegment;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AirChangeSearchResponse {

	public int sessionId;
	public List<AirAvailabilitySegment> segments;
}
