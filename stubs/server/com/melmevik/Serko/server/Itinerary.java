/*
 * Part of the stand-in for the app's API server (see ApiServer): one quick-booking search of a
 * user, from the posted criteria to the booking it turns into.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.responses.CreditCardResponse;
import com.melmevik.Serko.api.FlightCriteria;
import com.melmevik.Serko.api.FlightFareAddOn;
import com.melmevik.Serko.api.HotelCriteria;
import com.melmevik.Serko.api.QBFlightFare;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBSegment;
import com.melmevik.Serko.api.enums.BookingStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Itinerary {
    int id;
    int policyId;
    int costCentreId;
    List<FlightCriteria> flightCriteria = new ArrayList<>();
    HotelCriteria hotelCriteria;
    List<QBSegment> segments = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    /** The search is done at this time (System.currentTimeMillis). */
    long readyAt;
    /** Every fare by id, with the flight and fare class it belongs to. */
    Map<Integer, FareRef> fares = new HashMap<>();
    /** Add-ons by their own fare id, and the fare they add to. */
    Map<Integer, AddOnRef> addOns = new HashMap<>();
    /** Per air segment: the fare id chosen (a fare's or an add-on's). */
    Map<Integer, Integer> chosenFares = new HashMap<>();
    List<CreditCardResponse> creditCards = new ArrayList<>();
    Integer bookingId;
    BookingStatus bookingStatus;
    List<String> bookingWarnings = new ArrayList<>();

    static class FareRef {
        int segmentId;
        QBItemFlight flight;
        QBFlightFare fare;
        Inventory.FareClass fareClass;
        Inventory.Route route;
    }

    static class AddOnRef {
        FareRef base;
        FlightFareAddOn addOn;
        Inventory.AddOn source;
    }

    QBSegment segment(int segmentId) {
        for (QBSegment segment : segments) {
            if (segment.segmentId == segmentId) return segment;
        }
        throw ApiException.notFound("Itinerary " + id + " has no segment " + segmentId + ".");
    }
}
