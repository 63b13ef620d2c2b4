/*
 * The Car kind of itinerary segment, which Jackson picks for type "Car". It holds pickup and
 * drop-off addresses, locations, times and master airport or city, plus the rental company, chain,
 * vehicle, rate and confirmation details.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SegmentCar extends Segment implements Serializable
{
    private static final long serialVersionUID = 6934086452680897235L;

    public Address pickupLocationAddress;
    public Location pickupLocation;
    public Address dropOffLocationAddress;
    public Location dropOffLocation;
    public LocationDateTime pickup;
    public LocationDateTime dropOff;
    public CodeName carCompany;
    public String carModel;
    public String carType;
    public String category;
    public String transmission;
    public String fuelAirCon;
    public String rateDescription;
    /**
     * numberOfCars and duration are primitive ints, so they read 0 when the JSON leaves them out.
     */
    public int numberOfCars;
    public String phoneNumber;
    public int duration;
    public String durationDescription;
    public GeoLocation dropOffMasterAirport;
    public Location dropOffMasterCity;
    public GeoLocation pickupMasterAirport;
    public Location pickupMasterCity;
    public CodeName chain;
    public ImageUrl chainImageUrl;
    public String kmCharge;
    public String confirmation;
    public String serviceComment;
}
