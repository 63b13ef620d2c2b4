// Stand-in for Google Play services maps (com.google.android.gms.maps.UiSettings): accepts the
// settings the code makes; no map is drawn.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
