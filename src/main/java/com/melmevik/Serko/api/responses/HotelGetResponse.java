/*
 * Response type for a single hotel, identical in shape to QBItemHotel.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.QBItemHotel;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelGetResponse extends QBItemHotel {
}
