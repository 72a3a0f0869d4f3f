/*
 * Checks which rejection reason the walk filter names for a new point against the path so far, and
 * in which order, or that it answers null when it accepts the point. Each case changes one thing
 * against a single previous point at 08:00:00, 0 m north, 5 m accuracy.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class WalkRecorderFilterTest {
    private static JSONObject point(String timestamp, double metresNorth, double accuracy) throws Exception {
        return new JSONObject()
                .put("latitude", 60.17 + metresNorth / 111_319.5)
                .put("longitude", 24.94)
                .put("timestamp", timestamp)
                .put("accuracy", accuracy);
    }

    private static String reason(JSONObject next) throws Exception {
        return WalkRecorderFilter.rejectionReason(
                new JSONArray().put(point("2026-06-01T08:00:00Z", 0, 5)), next);
    }

    @Test
    public void reasonsFollowTheirOrder() throws Exception {
        // Accuracy 101 is refused and 100 accepted, even with an empty path.
        assertEquals("invalid_or_inaccurate",
                WalkRecorderFilter.rejectionReason(new JSONArray(), point("2026-06-01T08:00:00Z", 0, 101)));
        assertNull(WalkRecorderFilter.rejectionReason(new JSONArray(), point("2026-06-01T08:00:00Z", 0, 100)));
        // A negative accuracy is reported ahead of its earlier timestamp.
        assertEquals("invalid_or_inaccurate", reason(point("2026-06-01T07:00:00Z", 0, -1)));
        assertEquals("non_increasing_timestamp", reason(point("2026-06-01T08:00:00Z", 50, 5)));
        // Within both the duplicate and the jitter limits, a point counts as a duplicate.
        assertEquals("rapid_duplicate", reason(point("2026-06-01T08:00:02Z", 2, 5)));
        // 2 m after 10 s is jitter, while 4 m after 10 s is accepted.
        assertEquals("stationary_jitter", reason(point("2026-06-01T08:00:10Z", 2, 5)));
        assertNull(reason(point("2026-06-01T08:00:10Z", 4, 5)));
        // 150 m in 10 s (15 m/s) is a jump; the same 150 m in 20 s (7.5 m/s) is accepted.
        assertEquals("implausible_jump", reason(point("2026-06-01T08:00:10Z", 150, 5)));
        assertNull(reason(point("2026-06-01T08:00:20Z", 150, 5)));
    }
}
