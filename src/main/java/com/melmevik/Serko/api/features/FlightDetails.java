/*
 * Flight-details flag pair with nested flag pairs for changing the flight, for changing the seat,
 * and for draneLor.
 */
package com.melmevik.Serko.api.features;

public class FlightDetails extends IsFeatureAndPaywalled {

    public IsFeatureAndPaywalled changeFlight;
    public IsFeatureAndPaywalled changeSeat;
    public IsFeatureAndPaywalled draneLor;

}
