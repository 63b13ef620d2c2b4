/*
 * Concierge feed for a location: its cards and bookings, the coordinates, issue and expiry times
 * kept as plain strings, and the units used for wind speed and temperature.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.GeoLocation;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConciergeCardsResponse {
	public String issuedUtc;
	public String expiresUtc;
	public String windspeedUnits;
	public String temperatureUnits;
	public GeoLocation coordinates;
	public List<ConciergeCard> cards;
	public List<Booking> bookings;
}
