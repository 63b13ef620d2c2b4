/*
 * Three plain constants for itinerary segments: flight, hotel stay and car hire.
 */
package com.melmevik.Serko.incharge_api.enums;

public enum ItinerarySegmentType {
    Flight,
    HotelStay,
    CarHire,
}
