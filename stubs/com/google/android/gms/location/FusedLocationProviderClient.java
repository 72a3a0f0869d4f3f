/*
 * Stand-in for Google Play services' fused location provider, which needs the Play services app:
 * only the members WalkRecorderService calls, handing on to the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = context.getSystemService(LocationManager.class);
    }

    /** Fixes from the GPS provider reach the callback on the looper, one result each. */
    public synchronized Task<Void> requestLocationUpdates(
            LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        try {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    request.intervalMillis,
                    request.minUpdateDistanceMeters,
                    listener,
                    looper);
        } catch (SecurityException error) {
            return Tasks.forException(error);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
