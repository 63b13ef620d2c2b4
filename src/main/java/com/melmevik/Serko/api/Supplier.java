/*
 * Serializable supplier record read from JSON, where Jackson skips unknown properties instead of
 * failing the mapping.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Supplier implements Serializable {

    private static final long serialVersionUID = 2959309666220636785L;

    public String id;
    public String key;
    public String name;
    public boolean enabled;
}
