/*
 * Six hotel sort keys as constants, ordered by declaration into ordinals.
 */
package com.melmevik.Serko.api.enums;

public enum HotelSortKeys {
    HotelName, Price, Distance, Policy, PolicyPreference, StarRating
}
