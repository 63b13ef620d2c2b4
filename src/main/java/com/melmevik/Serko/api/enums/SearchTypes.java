/*
 * Six search kinds as constants, with Unknown first as ordinal 0.
 */
package com.melmevik.Serko.api.enums;

public enum SearchTypes {
    Unknown, OneWayFlight, ReturnFlight, OneWayFlightWithHotel, ReturnFlightWithHotel, HotelOnly
}
