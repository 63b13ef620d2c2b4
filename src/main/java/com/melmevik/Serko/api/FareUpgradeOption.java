/*
 * One fare upgrade option: a BigDecimal cost, restrictions, description, checked baggage and meal.
 * Unknown JSON keys are ignored.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.enums.CheckedBaggageTypes;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FareUpgradeOption {

   public int fareId;
   public BigDecimal cost;
   public String restrictions;
   public String description;

   public CheckedBaggageTypes checkedBaggage;
   public String meal;
}
