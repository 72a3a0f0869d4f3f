/*
 * Stand-in for Google Play services' fused location provider, which needs the Play services app:
 * only the members WalkRecorderService calls, handing on to the platform LocationManager.
 */
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
