/*
 * Stand-in for Google Play services' fused location provider, which needs the Play services app:
 * only the members WalkRecorderService calls, handing on to the platform LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
