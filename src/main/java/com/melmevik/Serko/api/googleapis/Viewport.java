/*
 * Bounding box given by two LatLng corners, northeast and southwest, and held by Geometry.
 */
package com.melmevik.Serko.api.googleapis;

import java.io.Serializable;

public class Viewport implements Serializable {

    private static final long serialVersionUID = 2127820587108056077L;

    public LatLng northeast;

    public LatLng southwest;

}
