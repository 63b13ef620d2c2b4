/*
 * Concierge card for a hotel booking with its id, status, hotel segment and loyalty memberships;
 * the check-in and check-out cards extend it without adding fields.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.SegmentHotel;

import java.util.List;

/**
 * Hotel Detail Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelDetailCard extends ConciergeCard {
  public int bookingId;
  public String bookingStatus;
  public SegmentHotel hotel;
  public List<Membership> loyaltyMemberships;
}
