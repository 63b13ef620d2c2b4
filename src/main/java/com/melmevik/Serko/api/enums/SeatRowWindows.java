/*
 * Four row window layouts: none, left only, right only, or both sides.
 */
package com.melmevik.Serko.api.enums;

public enum SeatRowWindows {
    None, LeftOnly, RightOnly, BothSides
}
