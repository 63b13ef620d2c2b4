// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate): a camera move
// (a target and zoom, a zoom alone, or bounds fitted into a view size) applied to a position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MAX_ZOOM = 21f;
    private static final float MIN_ZOOM = 2f;
    private static final double TILE_SIZE = 256;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The position after this move from the given one. Bounds are centred and get the largest
     * zoom (Web Mercator, 256 px tiles) at which they fit into the size less the padding.
     */
    public CameraPosition applyTo(CameraPosition current) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target != null ? target : current.target,
                    Float.isNaN(zoom) ? current.zoom : zoom);
        }
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double latSpan = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double lngZoom = Math.log(Math.max(1, width - 2 * padding) / TILE_SIZE / (lngSpan / 360)) / Math.log(2);
        double latZoom = Math.log(Math.max(1, height - 2 * padding) / TILE_SIZE / latSpan) / Math.log(2);
        float fitted = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(lngZoom, latZoom)));
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), fitted);
    }

    public static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
