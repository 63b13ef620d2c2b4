/*
 * Four seat row kinds as constants, where ExitWing is its own value.
 */
package com.melmevik.Serko.api.enums;

public enum SeatRowTypes {
    Standard, Wing, Exit, ExitWing
}
