/*
 * One geocoding match that joins its address parts, formatted address, geometry, place id and type
 * tags. Jackson skips unknown keys, and both Gson and Jackson map the snake_case names.
 */
package com.melmevik.Serko.api.googleapis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeocodeResult implements Serializable {

    private static final long serialVersionUID = -1869959480703206766L;

    /**
     * Each entry is an AddressComponent, and the field stays null if the key is absent from the
     * JSON.
     */
    @SerializedName("address_components")
    @JsonProperty("address_components")
    public List<AddressComponent> addressComponents;

    @SerializedName("formatted_address")
    @JsonProperty("formatted_address")
    public String formattedAddress;

    public Geometry geometry;

    @SerializedName("place_id")
    @JsonProperty("place_id")
    public String placeId;

    public List<String> types;

}
