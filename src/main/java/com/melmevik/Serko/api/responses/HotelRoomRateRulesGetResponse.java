/*
 * Serialisable wrapper for the rules of a hotel room rate, given as a list of paragraphs under the
 * roomRateRules key.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.Paragraph;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelRoomRateRulesGetResponse implements Serializable {
	private static final long serialVersionUID = 4150437831900959303L;

	public List<Paragraph> roomRateRules;
}
