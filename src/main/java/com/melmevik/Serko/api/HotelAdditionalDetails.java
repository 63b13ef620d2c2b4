/*
 * Serializable extra hotel details: address lines and facilities as strings, plus detail
 * paragraphs. Unknown JSON keys are ignored.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelAdditionalDetails implements Serializable {

	private static final long serialVersionUID = -2490438801823630059L;

	public List<String> address;
	public List<String> facilities;
	public List<Paragraph> details;
}
