/*
 * Wraps a list of taxis so they map to one JSON object.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class Taxis {
    public List<Taxi> taxis;
}
