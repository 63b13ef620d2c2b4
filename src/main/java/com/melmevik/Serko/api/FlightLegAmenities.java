/*
 * Serializable amenity list for one flight leg, identified by flightLegId. The list starts empty,
 * and unknown JSON keys are ignored.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlightLegAmenities implements Serializable {

	private static final long serialVersionUID = -924687327497305071L;

	public int flightLegId;
	public List<Amenity> amenities = new ArrayList<Amenity>();

}
