/*
 * Position data of a geocoding result: the point, how it was located, and the viewport box around
 * it.
 */
package com.melmevik.Serko.api.googleapis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Geometry implements Serializable {

    private static final long serialVersionUID = -8371639155661912078L;

    public LatLng location;

    /**
     * Dual Gson and Jackson annotations map the snake_case JSON key location_type onto this field.
     */
    @SerializedName("location_type")
    @JsonProperty("location_type")
    public String locationType;

    public Viewport viewport;

}
