/*
 * Stand-in for Google Play services' fused location provider, which needs the Play services app:
 * only the members WalkRecorderService calls, handing on to the platform LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    final long intervalMillis;
    final float minUpdateDistanceMeters;

    private LocationRequest(long intervalMillis, float minUpdateDistanceMeters) {
        this.intervalMillis = intervalMillis;
        this.minUpdateDistanceMeters = minUpdateDistanceMeters;
    }

    public static final class Builder {
        private final long intervalMillis;
        private float minUpdateDistanceMeters;

        /** The platform GPS provider has one accuracy, so the priority is not kept. */
        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        /** LocationManager takes one interval, so this bound is not kept either. */
        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float minUpdateDistanceMeters) {
            this.minUpdateDistanceMeters = minUpdateDistanceMeters;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(intervalMillis, minUpdateDistanceMeters);
        }
    }
}
