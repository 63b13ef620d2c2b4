/*
 * Concierge card that pairs a booked air segment with one time-to-gate entry per transport option,
 * and each entry trims its own time strings.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.TimeToGate;

import java.util.List;

/**
 * Gate on Time Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GateOnTimeCard extends ConciergeCard {
  public int bookingId;
  public SegmentAir air;
  public List<TimeToGate> travelTimesToGate;
}
