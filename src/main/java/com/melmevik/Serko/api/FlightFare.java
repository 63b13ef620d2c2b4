/*
 * Fare id and rating for one fare; Jackson ignores name both when reading and when writing.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlightFare {
   public int fareId;
   @JsonIgnore
   public String name;
   public Rating rating;
}
