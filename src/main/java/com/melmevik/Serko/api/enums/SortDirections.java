/*
 * Two sort directions as constants: Ascending as ordinal 0, Descending as 1.
 */
package com.melmevik.Serko.api.enums;

public enum SortDirections {
    Ascending, Descending
}
