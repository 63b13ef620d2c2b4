/*
 * Concierge card describing one booked flight with its booking, gate, desk, contacts, segment,
 * status and memberships. The three time strings, boarding, arrival and departure, are private and
 * pass through setters that cut each to at most 23 characters. Once set, the getters return the
 * trimmed form.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.Contact;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.Rating;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.enums.FlightStatus;
import com.melmevik.Serko.core.UtilsText;

import java.util.List;

/**
 * Flight Detail Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlightDetailCard extends ConciergeCard {
  public int bookingId;
  public String bookingStatus;
  /**
   * The primitive sequence defaults to 0 when the JSON omits it.
   */
  public int flightSequence;
  public String gate;
  public String checkInDesk;
  /**
   * Private so it changes only through the trimming setter below.
   */
  private String boarding;
  public Contact authoriser;
  public Contact agency;
  public SegmentAir air;
  public Rating happy;
  public FlightStatus flightStatus;
  private String arrivalTime;
  private String departureTime;
  public String terminal;
  public List<Membership> frequentFlyerMemberships;

  public String getBoarding() {
    return boarding;
  }

  public void setBoarding(String boarding) {
//   Changes the incomming date to a shorter date format
    if (!UtilsText.isEmpty(boarding)) {
      // A 28-character value keeps only its first 23 characters; a 23-character value keeps its
      // content.
      if (boarding.length() >= 23) {
        boarding = boarding.substring(0, 23);
      }
    }
    this.boarding = boarding;
  }

  public String getArrivalTime() {
    return arrivalTime;
  }

  public String getDepartureTime() {
    return departureTime;
  }

  public void setArrivalTime(String arrivalTime) {
    //   Changes the incomming date to a shorter date format
    if (!UtilsText.isEmpty(arrivalTime)) {
      // Same trimming rule as boarding.
      if (arrivalTime.length() >= 23) {
        arrivalTime = arrivalTime.substring(0, 23);
      }
    }
    this.arrivalTime = arrivalTime;
  }
  public void setDepartureTime(String departureTime) {
    //   Changes the incomming date to a shorter date format
    if (!UtilsText.isEmpty(departureTime)) {
      // Same trimming rule as boarding.
      if (departureTime.length() >= 23) {
        departureTime = departureTime.substring(0, 23);
      }
    }
    this.departureTime = departureTime;
  }
}
