/*
 * The Hotel kind of itinerary segment, which Jackson picks for type "Hotel". It holds the booked
 * hotel and chain, city, address and contact numbers, stay dates, room and rate descriptions, and
 * confirmation.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SegmentHotel extends Segment implements Serializable
{
    private static final long serialVersionUID = -7700602801197817097L;

    public Location city;
    public CodeName hotel;
    public GeoLocation hotelLocation;
    public Address address;
    public String phoneNumber;
    public String faxNumber;
    /**
     * Primitive, so it is 0 when not set.
     */
    public int numberOfRooms;
    public LocationDateTime checkIn;
    public LocationDateTime checkOut;
    public String roomDescription;
    public String rateDescription;
    public Location masterCity;
    public CodeName chain;
    public ImageUrl chainImageUrl;
    public int duration;
    public String durationDescription;
    public String confirmation;
    public String serviceComment;
}
