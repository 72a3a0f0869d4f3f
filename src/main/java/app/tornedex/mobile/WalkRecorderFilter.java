/*
 * Decides whether a new GPS fix should be dropped relative to the last accepted one, returning a
 * reason string or null to keep it. The service reuses the elapsed-time and distance helpers to
 * measure recording gaps; timestamps are ISO-8601 instants and distances are metres.
 */
package app.tornedex.mobile;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class WalkRecorderFilter {
    static final long GAP_THRESHOLD_MS = 30_000;
    private static final double EARTH_RADIUS = 6_378_137;

    private WalkRecorderFilter() {}

    static String rejectionReason(JSONArray points, JSONObject newPoint) throws Exception {
        double accuracy = newPoint.getDouble("accuracy");
        // Accuracy is tested first, so even a walk's first point is dropped when accuracy is
        // negative or above 100.
        if (accuracy < 0 || accuracy > 100) {
            return "invalid_or_inaccurate";
        }
        if (points.length() == 0) {
            return null;
        }
        JSONObject previous = points.getJSONObject(points.length() - 1);
        long elapsed = elapsedMilliseconds(previous, newPoint);
        if (elapsed <= 0) {
            return "non_increasing_timestamp";
        }
        double distance = haversine(previous, newPoint);
        // Checks run in order and the first hit wins: a point 2 s and 4 m after the last is a
        // rapid_duplicate, not stationary jitter.
        if (elapsed < 3_000 && distance < 5) {
            return "rapid_duplicate";
        }
        if (elapsed < 15_000 && distance < 3) {
            return "stationary_jitter";
        }
        // Only moves of 100 m or more are speed-tested: 150 m in 10 s is 15 m/s, over 12, so
        // rejected; 150 m in 20 s is kept.
        if (distance >= 100 && distance / (elapsed / 1_000.0) > 12) {
            return "implausible_jump";
        }
        return null;
    }

    static long elapsedMilliseconds(JSONObject previous, JSONObject next) throws Exception {
        return Instant.parse(next.getString("timestamp")).toEpochMilli()
            - Instant.parse(previous.getString("timestamp")).toEpochMilli();
    }

    static double haversine(JSONObject start, JSONObject end) throws Exception {
        double startLatitude = Math.toRadians(start.getDouble("latitude"));
        double endLatitude = Math.toRadians(end.getDouble("latitude"));
        double deltaLatitude = endLatitude - startLatitude;
        double deltaLongitude = Math.toRadians(end.getDouble("longitude") - start.getDouble("longitude"));
        double value = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2)
            + Math.cos(startLatitude) * Math.cos(endLatitude)
            * Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(value), Math.sqrt(1 - value));
    }
}
