/*
 * Describes which hotel search modes are allowed, along with preset city and office locations,
 * hotel properties and radius limits, plus a locally held list of criteria from which the selected
 * one can be fetched.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.HotelProperty;
import com.melmevik.Serko.api.HotelSearchCriteria;
import com.melmevik.Serko.api.SearchLocation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelSearchCriteriaGetResponse implements Serializable {
	private static final long serialVersionUID = -2585797095311502435L;

	public boolean canSearchByAddress;
	public boolean canSearchByHotelName;
	public boolean canSearchByLocation;
	public boolean canSearchByOffice;
	public boolean canSearchByPreviouslyBooked;
	public List<SearchLocation> cityLocations;
	public List<SearchLocation> officeLocations;
	public List<HotelProperty> hotelProperties;
	public BigDecimal defaultSearchRadius;
	public BigDecimal minSearchRadius;
	public BigDecimal maxSearchRadius;
	/**
	 * Never read from or written to JSON, so the app must fill it before getSearchCriteria can
	 * return anything.
	 */
	@JsonIgnore
	public List<HotelSearchCriteria> hotelSearchCriterias;
	
	/**
	 * Scans the list in order and returns the first criteria whose selected flag is set; it gives
	 * null when the list is null, empty or has none selected.
	 */
	public HotelSearchCriteria getSearchCriteria() {
		if (hotelSearchCriterias != null && hotelSearchCriterias.size() > 0) {
			for (HotelSearchCriteria criteria : hotelSearchCriterias) {
				if (criteria.selected) {
					return criteria;
				}
			}
		}
		return null;
	}
}
