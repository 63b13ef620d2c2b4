/*
 * Car hire segment, chosen for the category "CarHire", adding car class, provider, city and
 * pick-up and drop-off date strings.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItinerarySegmentCar extends ItinerarySegment
{
    public String classOfCar;
    public String provider;
    public String city;
    public String pickUpDate;
    public String dropOffDate;

}
