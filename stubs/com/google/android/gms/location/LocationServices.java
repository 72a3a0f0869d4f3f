/*
 * Stand-in for Google Play services' fused location provider, which needs the Play services app:
 * only the members WalkRecorderService calls, handing on to the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
