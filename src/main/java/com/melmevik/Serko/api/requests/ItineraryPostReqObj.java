/*
 * Itinerary creation request that combines cost centre and policy ids with flight criteria and
 * hotel criteria.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.FlightCriteria;
import com.melmevik.Serko.api.HotelCriteria;

import java.util.List;

public class ItineraryPostReqObj {

    public int costCentreId;
    public List<FlightCriteria> flightCriteria;
    public HotelCriteria hotelCriteria;
    public int policyId;

}
