/*
 * Serializable list of cities with an emptiness test.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

public class Cities implements Serializable {
    private static final long serialVersionUID = 3100154746476743373L;

    public List<City> cities;

    public @JsonIgnore Boolean isEmpty() {
        return ((this.cities == null) || (this.cities.size() == 0));
    }
}
