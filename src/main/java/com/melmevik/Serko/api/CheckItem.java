/*
 * Check item of a given type for a segment and booking, carrying an untyped value, status and two
 * contacts.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.api.enums.CheckItemTypes;

public class CheckItem {
    public CheckItemTypes type;
    public int segmentId;
    public int bookingId;
    public Object value;
    public String status;
    public Contact agency;
    public Contact authoriser;
}
