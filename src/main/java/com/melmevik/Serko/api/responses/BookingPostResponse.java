/*
 * Reply to posting a booking: its status as a BookingStatus value, the new booking id and any
 * warning messages.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.enums.BookingStatus;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BookingPostResponse {
	public BookingStatus status;
	public int bookingId;
	public List<String> warnings;
}
