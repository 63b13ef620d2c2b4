/*
 * Holds one transport option's rating, messages and leave-by details for reaching the gate, mapped
 * from JSON with unknown keys ignored.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.enums.RatingColour;
import com.melmevik.Serko.core.UtilsText;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeToGate {

    public TimeToGateDetails timeToGateDetails;
    public RatingColour rating;
    public PreferredTransport groundTransportType;
    public String topMessage1;
    public String topMessage2;
    public String bottomMessage;

    private String displayTime;

    public String getDisplayTime() {
        return displayTime;

    }

    public void setDisplayTime(String displayTime) {
        // Keeps at most the first 23 characters; values UtilsText.isEmpty reports as empty are
        // stored unchanged.
        if (!UtilsText.isEmpty(displayTime)) {
            if (displayTime.length() >= 23) {
                displayTime = displayTime.substring(0, 23);
            }
        }

        this.displayTime = displayTime;
    }
}
