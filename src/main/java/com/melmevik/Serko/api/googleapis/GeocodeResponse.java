/*
 * Top level of a geocoding reply, holding the result list and a status string, while Jackson skips
 * any unknown JSON keys.
 */
package com.melmevik.Serko.api.googleapis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeocodeResponse implements Serializable {

    private static final long serialVersionUID = 959748337264156976L;

    public List<GeocodeResult> results;
    public String status;
}
