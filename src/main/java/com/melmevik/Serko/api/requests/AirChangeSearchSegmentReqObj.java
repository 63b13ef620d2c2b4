/*
 * One segment in a flight-change search, whose departure string is capped at 23 characters when
 * set.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.core.UtilsText;

public class AirChangeSearchSegmentReqObj {

    public int airSegmentId;

    private String depart;
    public int segmentNo;

    public String getDepart() {
        return depart;
    }

    public void setDepart(String value) {

        // Example: a 29-character value is cut to its first 23 characters, while shorter values
        // are stored as given.
        if (!UtilsText.isEmpty(value) && value.length() >= 23) {
            depart = value.substring(0, 23);
        } else {
            depart = value;
        }

    }
}
