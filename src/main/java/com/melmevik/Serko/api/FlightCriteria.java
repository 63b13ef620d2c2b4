/*
 * Serializable flight search criteria: airports, departure date-time as a string, and a
 * wait-listed flag.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlightCriteria implements Serializable {

	private static final long serialVersionUID = -9090813096632367058L;

	public String departureAirport;
	public String destinationAirport;
	public String departureDateTime;
	public boolean waitListed;	
}
