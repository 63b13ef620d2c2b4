/*
 * Jackson-mapped record of whether one hotel rate is selected for a segment; unknown JSON
 * properties are skipped.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelRateSelection
{
    public int hotelId;
    public int segmentId;
    public int rateId;
    public boolean isSelected;
}
