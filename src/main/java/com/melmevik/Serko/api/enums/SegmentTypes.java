/*
 * Lists itinerary segment kinds and maps an integer ordinal back to a kind, returning None for any
 * id outside 1 to 4.
 */
package com.melmevik.Serko.api.enums;

public enum SegmentTypes {
    None, Air, Hotel, Car, Transfer;

    // Unknown ordinals fall back to None
    public static SegmentTypes valueOf(int id) {
        // None is ordinal 0 and is not tested, so id 0, 5 or negatives reach the default.
        if (Air.ordinal() == id) { return Air; }
        if (Hotel.ordinal() == id) { return Hotel; }
        if (Car.ordinal() == id) { return Car; }
        if (Transfer.ordinal() == id) { return Transfer; }
        return None;
    }
}
