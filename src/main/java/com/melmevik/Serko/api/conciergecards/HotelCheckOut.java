package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Hotel Check Out Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelCheckOut extends HotelDetailCard {
}
