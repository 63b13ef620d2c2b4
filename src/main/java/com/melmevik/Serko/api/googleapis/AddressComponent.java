/*
 * One named part of a geocoded address, with long and short name forms and its type tags, listed
 * inside GeocodeResult.
 */
package com.melmevik.Serko.api.googleapis;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AddressComponent implements Serializable {

    private static final long serialVersionUID = -116211933625399853L;

    /**
     * Gson and Jackson annotations both map the snake_case JSON key, so either library can parse
     * this field.
     */
    @SerializedName("long_name")
    @JsonProperty("long_name")
    public String longName;

    @SerializedName("short_name")
    @JsonProperty("short_name")
    public String shortName;

    public List<String> types;
}
