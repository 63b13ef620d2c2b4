/*
 * The Air kind of itinerary segment, which Jackson picks for type "Air". It holds the flights with
 * total travel and flying times, a rating, online check-in details and whether a seat can be
 * chosen.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.enums.AirTravelTypes;

import java.io.Serializable;
import java.util.List;

/**
 * Air segment class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SegmentAir extends Segment implements Serializable
{
    private static final long serialVersionUID = -5779846868531649107L;

    public AirTravelTypes travelType;
    public int returnId;
    public Rating rating;
    public List<Flight> flights;
    public Time totalTravelTime;
    public Time totalFlyingTime;
    public OnlineCheckin onlineCheckin;
    public boolean canSelectSeat;
}
