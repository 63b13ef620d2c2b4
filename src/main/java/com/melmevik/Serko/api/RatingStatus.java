/*
 * Pairs a RatingColour with a text description, as the status part of a Rating.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.api.enums.RatingColour;

import java.io.Serializable;

public class RatingStatus implements Serializable
{
    private static final long serialVersionUID = -6511655724302174189L;
    public RatingColour colour;
    public String description;
}
