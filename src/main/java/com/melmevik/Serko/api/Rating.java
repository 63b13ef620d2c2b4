/*
 * Groups a supplier's rating: a numeric index, a status colour with its description, and a link to
 * further detail. Unknown JSON properties are ignored.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Rating implements Serializable
{
    private static final long serialVersionUID = 73968464982404282L;
    public String ratingId;
    public Supplier supplier;
    public RatingIndex index;
    public RatingStatus status;
    public String detailUrl;
    public String description;
}
