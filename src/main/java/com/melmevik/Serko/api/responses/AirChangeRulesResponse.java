/*
 * Fare rules for a flight change, together with the booking and session ids they belong to;
 * unknown JSON keys are skipped.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.FareRules;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AirChangeRulesResponse {

	public int bookingId;
	public int sessionId;
	public List<FareRules> fareRules;
}
