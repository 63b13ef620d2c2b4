/*
 * Concierge card for a car booking, holding its id, status, car segment and loyalty memberships;
 * the pick-up and drop-off cards extend it without adding fields.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.SegmentCar;

import java.util.List;

/**
 * Car Detail Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarDetailCard extends ConciergeCard {
  public int bookingId;
  public String bookingStatus;
  public SegmentCar car;
  public List<Membership> loyaltyMemberships;
}
