/*
 * Part of the stand-in for the app's API server (see ApiServer): one air-change search on a
 * booking, the schedule's flights it offered for the new dates, and the fares validated for it.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.AirAvailabilityFare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AirChange {
    int sessionId;
    int bookingId;
    /** Offers by fare id. */
    Map<Integer, Offer> offers = new HashMap<>();
    /** The fares validated last, one per changed segment; booking takes these. */
    List<Offer> validated = new ArrayList<>();
    boolean validatedBreaksPolicy;

    /** One fare of one offered flight, for one booked air segment. */
    static class Offer {
        int segmentNo;
        int airSegmentId;
        int flightId;
        QuickBookingRoutes.Departure departure;
        Inventory.FareClass fareClass;
        AirAvailabilityFare fare;
        BigDecimal currentCost;
    }
}
