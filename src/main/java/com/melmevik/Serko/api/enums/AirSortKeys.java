/*
 * Five constants naming air sort keys; declaration order fixes each ordinal.
 */
package com.melmevik.Serko.api.enums;

public enum AirSortKeys {
    DepartureTime, ArrivalTime, Price, DranelorScore, TravelTime
}
