/*
 * Full detail of an itinerary awaiting approval: segments that Jackson builds as flight, hotel,
 * car or fallback subtypes, plus total cost, traveller and policy data.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItineraryApprovalDetail
{
    public int id;
    public ArrayList<ItinerarySegment> segments;
    public BigDecimal totalGross;
    public String currencyCode;
    public String travellerFirstName;
    public String travellerLastName;
    public boolean isBreakingPolicy;
    public String expiryDate;
}
