/*
 * Serialisable wrapper for the details of a hotel room rate, given as a list of paragraphs under
 * the details key.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.Paragraph;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelRoomRateDetailsGetResponse implements Serializable {
	private static final long serialVersionUID = 907093997317207234L;

	public List<Paragraph> details;
}
