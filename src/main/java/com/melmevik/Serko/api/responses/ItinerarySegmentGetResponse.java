/*
 * Wraps a single itinerary segment returned by the service under the segment key.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.QBSegment;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItinerarySegmentGetResponse {
	public QBSegment segment;
}
