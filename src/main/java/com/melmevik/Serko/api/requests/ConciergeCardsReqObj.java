/*
 * Concierge cards request whose constructor fills in metric unit names, an empty location and the
 * current local time.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.PreferredTransport;
import com.melmevik.Serko.core.UtilsApp;

import org.joda.time.DateTime;

public class ConciergeCardsReqObj {

    public GeoLocation coordinates;
    public String distanceUnits;
    public PreferredTransport groundTransportType;
    public boolean includeBookings;
    public String localDateTime;
    public String temperatureUnits;
    public String windspeedUnits;

    public ConciergeCardsReqObj() {

        // The time is read once at construction and printed with UtilsApp.dtfISO, so a request
        // sent later still carries its construction time.
        DateTime now = new DateTime();

        temperatureUnits = "Celsius";
        windspeedUnits = "Kilometres";
        distanceUnits = "Kilometres";

        coordinates = new GeoLocation();
        localDateTime = UtilsApp.dtfISO.print(now);
        includeBookings = false;
    }

}
