/*
 * A latitude and longitude pair, used both for a result's point and for viewport corners.
 */
package com.melmevik.Serko.api.googleapis;

import java.io.Serializable;

public class LatLng implements Serializable {

    private static final long serialVersionUID = 2195104222255613731L;

    public double lat;

    public double lng;
}
