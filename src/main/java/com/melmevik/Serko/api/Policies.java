/*
 * Java-serializable wrapper around a list of Policy entries with an emptiness check.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

public class Policies implements Serializable {
    private static final long serialVersionUID = 7372578785565983705L;

    public List<Policy> policies;
    @JsonIgnore
    public Boolean isEmpty() {
        // True for both a null list and an empty one, so callers need only this test. JsonIgnore
        // keeps it from being written as a property.
        return policies == null || policies.size() == 0;
    }
}
