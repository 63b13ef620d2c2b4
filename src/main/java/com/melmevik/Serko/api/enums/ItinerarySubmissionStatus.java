/*
 * Four itinerary submission states, with Unknown first as ordinal 0.
 */
package com.melmevik.Serko.api.enums;

public enum ItinerarySubmissionStatus {
    Unknown, NotStarted, Submitting, Complete
}
