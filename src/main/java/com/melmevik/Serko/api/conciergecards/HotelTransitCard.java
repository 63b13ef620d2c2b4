/*
 * Concierge card giving a place name, its coordinates and a list of taxis, with the same fields as
 * the airport transit card.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.Taxi;

import java.util.List;

/**
 * Hotel Transit Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelTransitCard extends ConciergeCard {
  public String name;
  public GeoLocation coordinates;
  public List<Taxi> taxis;
}
