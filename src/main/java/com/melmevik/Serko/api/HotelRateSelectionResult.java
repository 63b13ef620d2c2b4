/*
 * Jackson-mapped, Java-serializable result of a hotel rate selection. It names the hotel, segment
 * and room rate, and carries the best room rate. Unknown JSON properties are skipped.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelRateSelectionResult implements Serializable {
    private static final long serialVersionUID = -3256545018808344097L;
    public int hotelId;
    public int segmentId;
    public int roomRateId;
    public BestRoomRate bestRoomRate;
}
