/*
 * Upgrade options for one flight segment, keyed by flight id and segment number.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlightFareUpgradeOption {

   public int flightId;
   public int segmentNo;
   public List<FareUpgradeOption> options;
}
