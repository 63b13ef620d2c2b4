package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.ConciergeCard;

/**
 * Concierge card without additional fields
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConciergeNoCard extends ConciergeCard {
}
