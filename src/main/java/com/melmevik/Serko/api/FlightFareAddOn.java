/*
 * Serializable fare add-on with cost, baggage allowance and policy flag. The selected flag is
 * client state that Jackson ignores and Java serialization skips, so it reads back false.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlightFareAddOn implements Serializable {

   private static final long serialVersionUID = 8017710220776388259L;

   public int fareId;
   public String name;
   public Amount cost;
   public BaggageAllowance baggageAllowance;
   public String description;
   public boolean inPolicy;

   @JsonIgnore
   public transient boolean selected;
}
