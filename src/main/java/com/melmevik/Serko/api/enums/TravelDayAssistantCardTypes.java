/*
 * Seven travel day assistant card kinds as constants, ordered by declaration.
 */
package com.melmevik.Serko.api.enums;

public enum TravelDayAssistantCardTypes {
    FlightDetails, HotelDetails, CarDetails, ChangeFlight, PackPrep, ActionList, GateOnTime
}
