/*
 * Jackson-mapped, Java-serializable city location with time zone, city rating, name, country and
 * map coordinates. Unknown JSON properties are skipped.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Location implements Serializable {
    private static final long serialVersionUID = 3874761298664595252L;

    public String timezone;
    public Rating cityRating;
    public CodeName name;
    public CodeName country;
    public GeoLocation mapLocation; // latitude and longitude
}
