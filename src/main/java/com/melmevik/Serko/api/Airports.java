/*
 * Wrapper object holding a single list of airport locations.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class Airports {
    public List<Location> airports;
}
