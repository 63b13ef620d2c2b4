/*
 * Concierge card whose content is a list of check items, read from JSON with unknown properties
 * ignored.
 */
package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.CheckItem;
import com.melmevik.Serko.api.ConciergeCard;

import java.util.List;

/**
 * Check List Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckListCard extends ConciergeCard {
  public List<CheckItem> items;
}
