/*
 * Concierge card describing a ground transfer tied to an airport, with its pickup time, airport,
 * flight number, both end points as coordinates and addresses, driver details, and the transfer
 * company and supplier. The to-airport and from-airport cards extend it without adding fields.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.Address;
import com.melmevik.Serko.api.CodeName;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.ImageUrl;
import com.melmevik.Serko.api.LocationDateTime;

/**
 * Transfer Detail Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransferDetailCard extends ConciergeCard {
  public String airportName;
  public LocationDateTime pickupTime;
  public GeoLocation airportLocation;
  public CodeName airport;
  public String flightNo;
  public GeoLocation pickupLocation;
  public GeoLocation dropOffLocation;
  public Address pickupLocationAddress;
  public Address dropOffLocationAddress;
  public String pickupArrangement;
  public String pickupArrangementUrl;
  public String driverName;
  public String driverCarRegistration;
  public String driverPhone;
  /**
   * Named eTicketUrl here, unlike the eTicketReceiptUrl field on the transfer segment.
   */
  public String eTicketUrl;
  public CodeName transferCompany;
  public String transferCompanyPhone;
  public ImageUrl transferCompanyImage;
  public CodeName transferSupplier;
}
