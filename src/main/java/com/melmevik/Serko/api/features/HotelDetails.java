/*
 * Hotel-details flag pair with a nested flag pair for changing the hotel.
 */
package com.melmevik.Serko.api.features;

public class HotelDetails extends IsFeatureAndPaywalled {

    public IsFeatureAndPaywalled changeHotel;

}
