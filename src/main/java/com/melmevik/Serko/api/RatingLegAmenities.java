/*
 * Lists amenities under an id; the list starts as an empty ArrayList, so it is non-null until
 * reassigned.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RatingLegAmenities implements Serializable {
    private static final long serialVersionUID = 4560037543021609502L;
    public String id;
    public List<Amenity> amenities = new ArrayList<>();
}
