/*
 * Serialisable wrapper around the list of room rates offered for a hotel, read from the roomRates
 * key.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.RoomRate;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelRoomRatesGetResponse implements Serializable {
	private static final long serialVersionUID = -6089778259418074863L;

	public List<RoomRate> roomRates;
}
