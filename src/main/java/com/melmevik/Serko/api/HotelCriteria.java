/*
 * Serializable hotel search criteria: hotel id, geocode and radius, city code and type, check-in
 * and check-out dates as strings, and a criteria type. Because hotelId and radius are boxed
 * Integers, they can stay null when unset.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.enums.HotelCriteriaTypes;

import java.io.Serializable;

/**
 * <pre>
 * Represents hotel booking criteria
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelCriteria implements Serializable {

	private static final long serialVersionUID = -6144983195108241386L;

	public Integer hotelId;
	public GeoLocation geocode;
	public String cityCode;
	public String cityTypeCode;
	public Integer radius;
	public String checkinDate;
	public String checkoutDate;
	public HotelCriteriaTypes hotelCriteriaType;
}
