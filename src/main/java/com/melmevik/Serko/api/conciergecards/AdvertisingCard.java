/*
 * Concierge card that adds a target URL and an image, read from JSON with unknown properties
 * ignored.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.ImageUrl;

/**
 * Advertising Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdvertisingCard extends ConciergeCard {
  public String url;
  public ImageUrl image;
}
