package com.melmevik.Serko.api;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A point as the API sends it: "latitude" and "longitude" in degrees.
 */
public class GeoLocation implements Serializable
{
    private static final long serialVersionUID = 1L;

    public double latitude;
    public double longitude;

    public GeoLocation()
    {
    }

    public GeoLocation(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng toLatLng()
    {
        return new LatLng(latitude, longitude);
    }
}
