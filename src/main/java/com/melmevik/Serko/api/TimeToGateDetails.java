/*
 * Holds the must-leave-by and should-leave-by times as strings, and each setter trims its input to
 * the same 23-character limit before storing it.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.core.UtilsText;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeToGateDetails {

    private String mustLeaveBy;
    private String shouldLeaveBy;

    public String getMustLeaveBy() {
        return mustLeaveBy;
    }

    public void setMustLeaveBy(String mustLeaveBy) {
        // Only non-empty values are trimmed; a 30-character value keeps characters 0 to 22.
        if (!UtilsText.isEmpty(mustLeaveBy)) {
            if (mustLeaveBy.length() >= 23) {
                mustLeaveBy = mustLeaveBy.substring(0, 23);
            }
        }

        this.mustLeaveBy = mustLeaveBy;
    }

    public String getShouldLeaveBy() {
        return shouldLeaveBy;
    }

    public void setShouldLeaveBy(String shouldLeaveBy) {
        // Same rule as the must-leave-by setter.
        if (!UtilsText.isEmpty(shouldLeaveBy)) {
            if (shouldLeaveBy.length() >= 23) {
                shouldLeaveBy = shouldLeaveBy.substring(0, 23);
            }
        }

        this.shouldLeaveBy = shouldLeaveBy;
    }

}
