/*
 * Flight leg shape that the two valueOf mappers build from either an availability leg or a Flight,
 * mapping each source's field names onto one set of fields. Date-times, carriers and image urls
 * are assigned by reference, so the leg shares those objects with its source. getDuration gets
 * elapsed time from the UTC instants of departure and arrival.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * <pre>
 * Represents flight leg details
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlightLeg implements Serializable {

	private static final long serialVersionUID = -1879269498359303543L;

	public Integer flightId;
	public CodeName departAirport;
	public CodeName departTimezone;
	public LocationDateTime departDateTime;
	public CodeName arriveAirport;
	public CodeName arriveTimezone;
	public LocationDateTime arriveDateTime;
	public CodeName airline;
	public ImageUrl airlineImageUrl;
	public CodeName codeShareAirline;
	public ImageUrl codeShareAirlineImageUrl;
	public String flightNumber;
	public String aircraftName;
	public String departTerminal;
	public String arriveTerminal;
	public Time flyingTime;

	public Time getDuration(){
		// If either date-time is missing, the Time is returned as its constructor left it.
		// Otherwise departing 10:00 UTC and arriving 13:30 UTC sets 12,600,000 ms, and comparing
		// UTC instants keeps legs that cross time zones correct.
		Time time = new Time();
		if(arriveDateTime != null && departDateTime !=null){
			time.setTime(arriveDateTime.getUtcDateTime().getMillis() - departDateTime.getUtcDateTime().getMillis());
		}
		return time;
	}

	// Map from AirAvailabilityFlightLeg object to FlightLeg object
	public static FlightLeg valueOf(AirAvailabilityFlightLeg object) {
		if (object == null) {
			return null;
		}
		FlightLeg result = new FlightLeg();
		result.flightId = object.id;
		result.departAirport = object.departAirport;
		// This mapper needs depart, arrive and aircraft to be non-null, or it throws
		// NullPointerException.
		result.departTimezone = object.depart.timeZone;
		result.departDateTime = object.depart;
		result.arriveAirport = object.arriveAirport;
		result.arriveTimezone = object.arrive.timeZone;
		result.arriveDateTime = object.arrive;
		result.airline = object.airline;
		result.airlineImageUrl = object.airlineImageUrl;
		result.codeShareAirline = object.codeShareAirline;
		result.codeShareAirlineImageUrl = object.codeShareAirlineImageUrl;
		result.flightNumber = object.flightNumber;
		result.aircraftName = object.aircraft.name;
		result.arriveTerminal = object.arriveTerminal;
		result.departTerminal = object.departTerminal;
		result.flyingTime = object.flyingTime;
		return result;
	}

	// Map from Flight object to FlightLeg object
	public static FlightLeg valueOf(Flight object) {
		if (object == null) {
			return null;
		}
		FlightLeg result = new FlightLeg();
		result.flightId = object.id;
		// Airport names come from the location objects, which must be non-null, and a missing
		// aircraft gives an empty name instead of throwing.
		result.departAirport = object.departAirportLocation.name;
		result.departTimezone = object.depart.timeZone;
		result.departDateTime = object.depart;
		result.arriveAirport = object.arriveAirportLocation.name;
		result.arriveTimezone = object.arrive.timeZone;
		result.arriveDateTime = object.arrive;
		result.airline = object.airline;
		result.airlineImageUrl = object.airlineImageUrl;
		result.codeShareAirline = object.codeShareAirline;
		result.codeShareAirlineImageUrl = object.codeShareAirlineImageUrl;
		result.flightNumber = object.flightNumber;
		result.aircraftName =  object.aircraft != null ? object.aircraft.name : "";
		// The source names differ: arrivalTerminal and departureTerminal fill arriveTerminal and
		// departTerminal.
		result.arriveTerminal = object.arrivalTerminal;
		result.departTerminal = object.departureTerminal;
		result.flyingTime = object.flyingTime;
		return result;
	}
}
