// Stand-in for Google Play services maps (com.google.android.gms.maps.OnMapReadyCallback): the
// callback MapView.getMapAsync hands the map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
