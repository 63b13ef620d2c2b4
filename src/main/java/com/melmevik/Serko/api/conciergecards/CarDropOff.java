package com.melmevik.Serko.api.conciergecards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Car Drop Off Card
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarDropOff extends CarDetailCard {
}
