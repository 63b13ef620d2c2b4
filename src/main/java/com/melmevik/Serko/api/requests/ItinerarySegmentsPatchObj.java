/*
 * Itinerary segments update that carries the chosen air fares and hotel rates.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.AirFareSelection;
import com.melmevik.Serko.api.HotelRateSelection;

import java.util.ArrayList;
import java.util.List;

public class ItinerarySegmentsPatchObj {

    public List<AirFareSelection> airFareSelections;
    public List<HotelRateSelection> hotelRateSelections;

    /**
     * Both lists start empty so selections can be added directly.
     */
    public ItinerarySegmentsPatchObj() {
        airFareSelections = new ArrayList<>();
        hotelRateSelections = new ArrayList<>();
    }
}
