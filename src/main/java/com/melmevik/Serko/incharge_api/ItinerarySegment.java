/*
 * Base itinerary segment that Jackson turns into a subtype chosen by the JSON "category" value. It
 * carries the shared dates, cost, position and policy fields. The start and end dates are cut to
 * 23 characters when set through their setters.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.incharge_api.enums.ItinerarySegmentType;

import java.math.BigDecimal;

@JsonSubTypes({
    @JsonSubTypes.Type(name = "Flight", value = ItinerarySegmentAir.class),
    @JsonSubTypes.Type(name = "HotelStay", value = ItinerarySegmentHotel.class),
    @JsonSubTypes.Type(name = "CarHire", value = ItinerarySegmentCar.class)
})
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "category", visible = true, defaultImpl = ItinerarySegmentNone.class)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ItinerarySegment
{
    public String startDate;
    public String endDate;
    public int index;
    public BigDecimal cost;
    public float lossOrSavings;
    public ItinerarySegmentType category;
    public String breakPolicyReason;
    public boolean isBreakingPolicy;

    public String getStartDate()
    {
        return startDate;
    }

    public void setStartDate(String startDate)
    {
        // Keep at most the first 23 characters of the date
        if (!UtilsText.isEmpty(startDate) && startDate.length() >= 23)
        {
            // For example, a 28-character timestamp keeps only its first 23 characters. Null,
            // empty or shorter values pass through unchanged.
            startDate = startDate.substring(0, 23);
        }
        this.startDate = startDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public void setEndDate(String endDate)
    {
        // Keep at most the first 23 characters of the date
        if (!UtilsText.isEmpty(endDate) && endDate.length() >= 23)
        {
            // Same 23-character cut as the start date.
            endDate = endDate.substring(0, 23);
        }

        this.endDate = endDate;
    }
}
