/*
 * Two booking states, Pending then Ticketed, as plain enum constants.
 */
package com.melmevik.Serko.api.enums;

public enum BookingStatus {
    Pending, Ticketed
}
