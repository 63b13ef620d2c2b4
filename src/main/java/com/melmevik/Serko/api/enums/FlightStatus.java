/*
 * Four flight states, with Unknown first so it takes ordinal 0.
 */
package com.melmevik.Serko.api.enums;

public enum FlightStatus {
    Unknown, OnTime, Delayed, Cancelled
}
