/*
 * Car-change search request whose pickup and drop-off strings are each capped at 23 characters
 * when set.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.core.UtilsText;

public class CarChangeSearchReqObj {

    public int id;

    private String pickup;
    private String dropOff;

    public String getPickup() {
        return pickup;
    }
    public String getDropOff() {
        return dropOff;
    }

    /**
     * A value of 23 or more characters keeps only its first 23, so 30 characters become 23;
     * shorter values pass through.
     */
    public void setPickup(String value) {

        if (!UtilsText.isEmpty(value) && value.length() >= 23) {
            pickup = value.substring(0, 23);
        } else {
            pickup = value;
        }

    }

    /**
     * Applies the same 23-character cap as setPickup, here to the drop-off string.
     */
    public void setDropOff(String value) {

        if (!UtilsText.isEmpty(value) && value.length() >= 23) {
            dropOff = value.substring(0, 23);
        } else {
            dropOff = value;
        }

    }
}
