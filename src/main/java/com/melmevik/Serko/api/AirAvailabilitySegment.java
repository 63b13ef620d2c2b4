/*
 * One availability segment holding the fares offered and the flights, with getFare looking up a
 * fare by id.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AirAvailabilitySegment {
    public int segmentNo;
    public CodeName departAirport;
    public LocationDateTime depart;
    public CodeName arriveAirport;
    public List<AirAvailabilityFare> fares;
    public List<AirAvailabilityFlight> flights;

    public AirAvailabilityFare getFare(int fareId) {
        for (AirAvailabilityFare fare: this.fares)
            if (fare.id == fareId) return fare;
        // When no fare has the id, this returns an empty default fare (id 0, null fields, false
        // flags) rather than null; fares must be non-null.
        return new AirAvailabilityFare();
    }
}
