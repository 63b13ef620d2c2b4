/*
 * Hotel segment, chosen for the category "HotelStay", adding room type and hotel name.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItinerarySegmentHotel extends ItinerarySegment
{
    public String roomType;
    public String hotelName;

}
