/*
 * Fallback segment with no extra fields, used when the category is missing.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItinerarySegmentNone extends ItinerarySegment
{
}
