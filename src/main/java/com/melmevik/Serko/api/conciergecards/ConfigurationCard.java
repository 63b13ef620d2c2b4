/*
 * Concierge card that carries only a numeric experience rating, which is 0 if absent.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;

/**
 * Configuration Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationCard extends ConciergeCard {
  public int experienceRating;
}
