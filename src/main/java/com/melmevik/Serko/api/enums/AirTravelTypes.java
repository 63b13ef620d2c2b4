/*
 * Three air travel categories as constants, with ordinals following declaration order.
 */
package com.melmevik.Serko.api.enums;

public enum AirTravelTypes {
    Domestic, International, TransTasman
}
