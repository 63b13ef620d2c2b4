/*
 * Hotel date-change request for one hotel segment of a booking, which caps the check-in and
 * check-out strings at 23 characters when set.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.core.UtilsText;

public class HotelChangeDatesReqObj {

    public int bookingId;
    private String checkIn;
    private String checkOut;
    public int hotelSegmentId;

    public String getCheckIn() {
        return checkIn;
    }
    public String getCheckOut() {
        return checkOut;
    }

    /**
     * Example: a 25-character value keeps its first 23 characters, and values shorter than 23 pass
     * through unchanged.
     */
    public void setCheckIn(String value) {

        if (!UtilsText.isEmpty(value) && value.length() >= 23) {
            checkIn = value.substring(0, 23);
        } else {
            checkIn = value;
        }

    }

    /**
     * Applies the same 23-character cap as setCheckIn.
     */
    public void setCheckOut(String value) {

        if (!UtilsText.isEmpty(value) && value.length() >= 23) {
            checkOut = value.substring(0, 23);
        } else {
            checkOut = value;
        }

    }
}
