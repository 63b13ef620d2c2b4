package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Car Pick Up Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarPickUp extends CarDetailCard {
}
