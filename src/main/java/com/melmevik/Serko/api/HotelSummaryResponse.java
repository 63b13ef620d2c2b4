/*
 * Java-serializable hotel summary header holding check-in and check-out dates and the city, all as
 * raw strings.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class HotelSummaryResponse implements Serializable {
    private static final long serialVersionUID = -4617051214480777018L;

    public String checkinDate;
    public String checkoutDate;
    public String hotelCity;
}
