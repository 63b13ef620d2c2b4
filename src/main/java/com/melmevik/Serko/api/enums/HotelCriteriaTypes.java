/*
 * Three hotel criteria kinds: a geocode, a hotel, or a city code.
 */
package com.melmevik.Serko.api.enums;

public enum HotelCriteriaTypes {
    Geocode, Hotel, CityCode
}
