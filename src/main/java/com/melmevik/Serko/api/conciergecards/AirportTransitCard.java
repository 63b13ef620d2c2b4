/*
 * Concierge card naming a place with its coordinates and a list of taxis; unknown JSON properties
 * are ignored when it is read.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.Taxi;

import java.util.List;

/**
 * Airport Transit Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AirportTransitCard extends ConciergeCard {
  public String name;
  public GeoLocation coordinates;
  public List<Taxi> taxis;
}
