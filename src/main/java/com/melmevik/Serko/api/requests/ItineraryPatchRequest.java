/*
 * Itinerary update request that carries only new hotel criteria.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.HotelCriteria;

public class ItineraryPatchRequest {
    public HotelCriteria hotelCriteria;
}
