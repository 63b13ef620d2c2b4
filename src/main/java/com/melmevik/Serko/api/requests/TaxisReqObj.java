/*
 * Taxi request holding the location passed to the constructor as its coordinates.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.GeoLocation;

public class TaxisReqObj {

    public GeoLocation coordinates;

    public TaxisReqObj(GeoLocation coordinates) {
        this.coordinates = coordinates;
    }

}
