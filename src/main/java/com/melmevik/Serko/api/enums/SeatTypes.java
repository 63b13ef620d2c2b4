/*
 * Eight seat states as constants, with Empty first as ordinal 0.
 */
package com.melmevik.Serko.api.enums;

public enum SeatTypes {
    Empty, EmptyVip, AisleDivider, Colleague, ColleagueVip, Selected, SelectedVip, Occupied
}
