/*
 * A named place with coordinates used in searches; selected is left out of both JSON and Java
 * serialization, so it is false after deserializing.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class SearchLocation implements Serializable
{
    private static final long serialVersionUID = 6326429182261418773L;
    public String name;
    public GeoLocation geocode;
    public String cityTypeCode;

    @JsonIgnore
    public transient boolean selected;
}
