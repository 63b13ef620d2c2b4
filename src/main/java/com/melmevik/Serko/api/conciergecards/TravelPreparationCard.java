/*
 * Concierge card gathering trip preparation details: the destination, checked baggage type,
 * country information paragraphs, a weather report and a destination rating.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.Location;
import com.melmevik.Serko.api.Paragraph;
import com.melmevik.Serko.api.Rating;
import com.melmevik.Serko.api.WeatherReport;
import com.melmevik.Serko.api.enums.CheckedBaggageTypes;

import java.util.List;

/**
 * Travel Preparation Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TravelPreparationCard extends ConciergeCard {
  /**
   * Defaults to 0 when the JSON has no booking id.
   */
  public int bookingId;
  public Location destination;
  public CheckedBaggageTypes checkedBaggage;
  public List<Paragraph> countryInformation;
  public WeatherReport weatherReport;
  public Rating destinationInfo;
}
