/*
 * Trips flag pair that also nests the car, flight, hotel and transfer detail subtrees, plus leaf
 * flags for citySafe and for renaming a trip.
 */
package com.melmevik.Serko.api.features;

public class MyTrips extends IsFeatureAndPaywalled {

    public CarDetails carDetails;
    public IsFeatureAndPaywalled citySafe;
    public FlightDetails flightDetails;
    public HotelDetails hotelDetails;
    public IsFeatureAndPaywalled renameTrip;
    public TransferDetails transferDetails;

}
