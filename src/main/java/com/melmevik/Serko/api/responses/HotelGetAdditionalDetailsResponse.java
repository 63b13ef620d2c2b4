/*
 * Response type for extra hotel details; it reuses HotelAdditionalDetails unchanged and declares
 * that unknown JSON keys are ignored.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.HotelAdditionalDetails;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelGetAdditionalDetailsResponse extends HotelAdditionalDetails {
}
