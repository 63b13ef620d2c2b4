/*
 * One fare option for a flight with its cost, baggage, add-ons and amenities per leg, plus policy
 * and promotion flags; unknown JSON keys are ignored.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.Amount;
import com.melmevik.Serko.api.BaggageAllowance;
import com.melmevik.Serko.api.FlightFareAddOn;
import com.melmevik.Serko.api.FlightLegAmenities;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlightFareGetResponse {

	public int fareId;
	public Amount cost;
	public BaggageAllowance baggageAllowance;
	public List<FlightFareAddOn> addOns;
	/**
	 * These flags are boxed Boolean, so a key missing from the JSON leaves them null rather than
	 * false, and callers must check for null before unboxing.
	 */
	public Boolean selected;
	public Boolean inPolicy;
	public Boolean breaksPolicy;
	public String breakPolicyExplanation;
	public String cabinClass;
	public Boolean recommended;
	public Boolean bestFare;
	public Boolean corporateFare;
	public Boolean instantPurchase;
	public Boolean limitedSeatsAvailable;
	public Boolean upgradable;
	public List<FlightLegAmenities> flightLegAmenities;
}
