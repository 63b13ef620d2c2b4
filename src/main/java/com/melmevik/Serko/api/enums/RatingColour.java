/*
 * Four rating colours as constants, with Unknown declared last as ordinal 3.
 */
package com.melmevik.Serko.api.enums;

public enum RatingColour {
    Green, Orange, Red, Unknown
}
