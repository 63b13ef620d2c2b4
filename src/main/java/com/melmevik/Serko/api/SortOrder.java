/*
 * Pairs a field name with the direction to sort it in.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.api.enums.SortDirections;

public class SortOrder {
    public SortDirections direction;
    public String field;
}
