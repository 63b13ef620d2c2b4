/*
 * One flight option in an availability result: its legs, total travel and flying times, stop count
 * and fare bands.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AirAvailabilityFlight {
    public int id;
    public Time totalTravelTime;
    public Time totalFlyingTime;
    public int stops;
    public List<AirAvailabilityFlightLeg> legs;
    public List<FareBand> fareBands;
}
