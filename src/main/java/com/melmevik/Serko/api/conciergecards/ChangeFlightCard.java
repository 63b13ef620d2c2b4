/*
 * Concierge card holding a booking id and its air segment, plus three departure times named
 * earlier, later and plain depart.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.LocationDateTime;
import com.melmevik.Serko.api.SegmentAir;

/**
 * Change Flight Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangeFlightCard extends ConciergeCard {
  public int bookingId;
  public SegmentAir air;
  public LocationDateTime departEarlier;
  public LocationDateTime departLater;
  public LocationDateTime depart;
}
