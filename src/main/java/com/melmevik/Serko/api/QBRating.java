/*
 * Carries a supplier's rating for a search item; value is a boxed Float, so it can be null.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QBRating implements Serializable
{
    private static final long serialVersionUID = -5837069899734252972L;

    public String ratingId;
    public String supplier;
    public String detailUrl;
    public Float value;
}
