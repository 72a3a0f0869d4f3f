/*
 * Plain JUnit tests of the pure request builders. A checkpoint resends path points from one before
 * the stored sequence, an acknowledgement lists non-empty ids in sorted order, and a recovered
 * server cursor is kept only when its point matches the local one.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class WalkDropTransportTest {
    /**
     * Points one degree apart in latitude, with timestamps one second apart from 08:00:10.
     */
    private static JSONArray points(int count) throws Exception {
        JSONArray points = new JSONArray();
        for (int index = 0; index < count; index++) {
            points.put(new JSONObject().put("latitude", 60.0 + index).put("longitude", 24.0)
                    .put("timestamp", "2026-06-01T08:00:" + (10 + index) + "Z"));
        }
        return points;
    }

    @Test
    public void checkpointResendsFromOnePointBeforeTheClampedSequence() throws Exception {
        JSONObject walk = new JSONObject().put("client_recording_id", "walk-1")
                .put("path_points", points(25)).put("native_checkpoint_sequence", 10);
        JSONObject request = WalkDropTransport.checkpointRequest(walk);
        assertEquals("walk_drop_checkpoint", request.getString("action"));
        assertEquals("walk-1:25", request.getString("request_id"));
        JSONObject payload = request.getJSONObject("payload");
        // Sequences are one-based, so resending 10 through 25 gives 16 points: the last point the
        // server has plus the 15 new ones.
        assertEquals(10, payload.getInt("from_sequence"));
        assertEquals(25, payload.getInt("checkpoint_sequence"));
        assertEquals(16, payload.getJSONArray("path_points").length());
        // The walk holds no dog_ids, so the payload carries an empty array.
        assertEquals(0, payload.getJSONArray("dog_ids").length());

        // A stored sequence of 30 is beyond the 25 points and is clamped to 25, so only point 25
        // is resent.
        walk.put("native_checkpoint_sequence", 30);
        payload = WalkDropTransport.checkpointRequest(walk).getJSONObject("payload");
        assertEquals(25, payload.getInt("from_sequence"));
        assertEquals(1, payload.getJSONArray("path_points").length());
    }

    @Test
    public void acknowledgementSortsIdsAndDropsEmptyOnes() throws Exception {
        // Without ids there is nothing to acknowledge, and no request is built.
        assertNull(WalkDropTransport.acknowledgementRequest(new JSONObject()));
        JSONObject request = WalkDropTransport.acknowledgementRequest(new JSONObject()
                .put("client_recording_id", "walk-1")
                .put("pending_live_find_ack_ids", new JSONArray().put("b").put("").put("a")));
        // The id appends the sorted ids to "ack:walk-1:", with the empty id sorting first; the
        // payload keeps only a and b.
        assertEquals("ack:walk-1:,a,b", request.getString("request_id"));
        assertEquals("[\"a\",\"b\"]", request.getJSONObject("payload").getJSONArray("reservation_ids").toString());
    }

    @Test
    public void recoveredSequenceKeepsOnlyACursorThatMatchesTheLocalPoint() throws Exception {
        JSONArray local = points(32);
        // Sequence 5 names the fifth point, index 4, and the point matches, so 5 is kept.
        JSONObject matching = new JSONObject().put("sequence", 5).put("point", local.getJSONObject(4));
        assertEquals(5, WalkDropTransport.recoveredSequence(local, matching, 40));
        JSONObject moved = new JSONObject().put("sequence", 6).put("point", local.getJSONObject(4));
        // Sequence 6 claims the point at index 4 and is refused; the answer is 32, the local
        // count, not the 40 passed in.
        assertEquals(32, WalkDropTransport.recoveredSequence(local, moved, 40));
        // With no cursor the passed 20 comes back, and with no local path the answer is 0.
        assertEquals(20, WalkDropTransport.recoveredSequence(local, null, 20));
        assertEquals(0, WalkDropTransport.recoveredSequence(null, matching, 20));
    }
}
