/*
 * Lists hotel search modes and maps an integer ordinal back to a mode, returning Location for any
 * id outside 1 to 4.
 */
package com.melmevik.Serko.api.enums;

public enum HotelSearchMode {
    Location, Address, HotelName, HotelStayed, Office;

    // Unknown ordinals fall back to Location
    public static HotelSearchMode valueOf(int id) {
        // Location is ordinal 0 and is not tested, so id 0, 9 or -1 all reach the default.
        if (Address.ordinal() == id) { return Address; }
        if (HotelName.ordinal() == id) { return HotelName; }
        if (HotelStayed.ordinal() == id) { return HotelStayed; }
        if (Office.ordinal() == id) { return Office; }
        return Location;
    }
}
