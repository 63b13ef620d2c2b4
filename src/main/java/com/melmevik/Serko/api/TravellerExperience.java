/*
 * Holds a traveller's experience preferences, and Jackson omits every null field when writing it.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonInclude;

public class TravellerExperience {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String[] nonPreferredMealTypes;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String experienceRating;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String preferredTransport;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String offlineCommunication;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String onTimePreference;

    /**
     * Initializes new instance of TravellerExperience
     */
    public TravellerExperience() {
        // Starts as an empty array rather than null, so the meal types are written as an empty
        // list unless replaced with null.
        nonPreferredMealTypes = new String[0];
    }
}
