/*
 * Eight check item kinds as constants, ordered by declaration into ordinals.
 */
package com.melmevik.Serko.api.enums;

public enum CheckItemTypes {
    BookingStatus, FrequentFlyer, CarLoyalty, HotelLoyalty, ReserveSeat, CheckIn, Message, AirOnlineCheckin
}
