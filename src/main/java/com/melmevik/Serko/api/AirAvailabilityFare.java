/*
 * One fare option from an air availability response: its cost and cost difference, basis, baggage
 * type, restriction, meal, and purchase, policy and fare flags.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.melmevik.Serko.api.enums.CheckedBaggageTypes;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AirAvailabilityFare {
    public int id;
    /**
     * The JSON key "class" is a Java reserved word, so both Jackson and Gson map it onto clazz.
     */
    @JsonProperty("class")
    @SerializedName("class")
    public CodeName clazz;
    public BigDecimal cost;
    public BigDecimal costDifference;
    public String basis;
    public CheckedBaggageTypes checkedBaggage;
    public String restriction;
    public String meal;
    public boolean upgradable;
    public boolean instantPurchase;
    public boolean breaksPolicy;
    public boolean privateFare;
    public boolean returnFare;
    public boolean bestFare;
}
