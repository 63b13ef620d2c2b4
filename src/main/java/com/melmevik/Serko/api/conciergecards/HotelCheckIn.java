package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Hotel Check In Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelCheckIn extends HotelDetailCard {
}
