/*
 * Eighteen concierge card kinds as constants; declaration order fixes each ordinal, so reordering
 * changes any ordinal-based mapping.
 */
package com.melmevik.Serko.api.enums;

public enum ConciergeCardTypes {
    FlightDetail, HotelDetail, CarDetail, ChangeFlight, Configuration, TravelPreparation, CheckList, AirportTransit, GateOnTime, Destination, HotelTransit, Advertising, HotelCheckIn, HotelCheckOut, CarPickUp, CarDropOff, FromAirportTransfer, ToAirportTransfer
}
