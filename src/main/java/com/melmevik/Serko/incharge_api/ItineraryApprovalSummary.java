/*
 * Short form of an itinerary for approval lists: start and expiry dates as raw strings, total
 * cost, currency, traveller name and policy flag.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItineraryApprovalSummary
{
    public int id;
    public String startDate;
    public BigDecimal totalGross;
    public String currencyCode;
    public String travellerFirstName;
    public String travellerLastName;
    public boolean isBreakingPolicy;
    public String expiryDate;
}
