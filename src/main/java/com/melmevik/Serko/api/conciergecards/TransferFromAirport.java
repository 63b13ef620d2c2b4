package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Transfer From Airport Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransferFromAirport extends TransferDetailCard {
}
