package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Transfer To Airport Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransferToAirport extends TransferDetailCard {
}
