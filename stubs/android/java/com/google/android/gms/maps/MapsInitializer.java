// Stand-in for Google Play services maps (com.google.android.gms.maps.MapsInitializer): nothing to
// initialise here, so it answers success.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
