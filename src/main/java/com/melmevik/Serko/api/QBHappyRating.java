/*
 * Jackson-mapped, Java-serializable rating with an overall rating, amenity and speed descriptors,
 * and per-leg amenity ratings. Unknown JSON properties are skipped.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QBHappyRating implements Serializable {
    private static final long serialVersionUID = 701861349291799225L;

    public Rating rating;
    public IdDescriptor amenity;
    public IdDescriptor speed;
    public List<RatingLegAmenities> legs;
}
