/*
 * Flight segment, chosen for the category "Flight", adding origin, destination, flight date and
 * arrays of classes, flight numbers and stopovers.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItinerarySegmentAir extends ItinerarySegment
{
    public String from;
    public String to;
    public String dateOfFlight;
    public String[] flightClasses;
    public String[] flightNumbers;
    public String[] stopovers;
}
