/*
 * Single leg of a flight option: departure and arrival airports, times and terminals, flight
 * number, aircraft, airline, any code-share airline and both airlines' image URLs; unknown JSON
 * fields are ignored.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AirAvailabilityFlightLeg {
    public int id;
    public Time flyingTime;
    public LocationDateTime depart;
    public CodeName departAirport;
    public CodeName airline;
    public CodeName arriveAirport;
    public LocationDateTime arrive;
    public String flightNumber;
    public CodeName aircraft;
    public String departTerminal;
    public String arriveTerminal;
    public CodeName codeShareAirline;
    public ImageUrl airlineImageUrl;
    public ImageUrl codeShareAirlineImageUrl;
}
