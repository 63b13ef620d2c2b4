/*
 * Named fare band with a colour string and its list of flight fares.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class FareBand {
   public String name;
   public String color;
   public List<FlightFare> fares;
}
