/*
 * Holds the submission status of an itinerary as an ItinerarySubmissionStatus value; unknown keys
 * are ignored.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.enums.ItinerarySubmissionStatus;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItinerarySubmissionStatusResponse {
	public ItinerarySubmissionStatus status;
}
