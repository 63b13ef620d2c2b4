/*
 * Serializable outcome of booking a trip: title, duration, search types, booking id and object,
 * warnings and resulting segments.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.api.enums.SearchTypes;

import java.io.Serializable;
import java.util.List;

public class BookingResult implements Serializable {
    private static final long serialVersionUID = -5480245533903838469L;

    public String tripTitle;
    public String tripDuration;
    public SearchTypes searchTypes;
    public int bookingId;
    public Booking booking;
    public List<String> warnings;
    public List<Segment> segments;
}
