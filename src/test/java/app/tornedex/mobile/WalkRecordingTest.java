/*
 * Robolectric tests of the walk recorder plugin and its service, plus static helpers the transport
 * job test reuses. launchWithLocation grants location and notification permissions before
 * launching the activity. startService and deliverNextStart take the START intent the plugin last
 * sent and hand it to the service, as Android would. deliverFix pushes a GPS fix through the
 * shadow location manager and idles the main looper so listeners run before the next step. The
 * first test follows one walk from start through filtering, stop, discard and tombstone sync. The
 * second checks that a walk without a user, another user's start and another user's stop are
 * refused.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WalkRecordingTest {
    private static final String PLUGIN = "TornedexWalkRecorder";
    /**
     * Wall-clock base in milliseconds; each fix time is this plus its seconds.
     */
    private static final long START = 1_780_000_000_000L;
    private MainActivity activity;

    @Before
    public void launch() {
        activity = launchWithLocation();
    }

    static MainActivity launchWithLocation() {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before launch so the plugin and service find the permissions already held.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        return AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    static JSONObject user(String userId) throws Exception {
        return new JSONObject().put("user_id", userId);
    }

    /**
     * Recording options with one dog and a fixed start time; user() supplies the user_id every
     * call needs.
     */
    static JSONObject startOptions(String userId, String recordingId) throws Exception {
        return new JSONObject().put("recording", user(userId)
                .put("client_recording_id", recordingId)
                .put("dog_ids", new JSONArray().put("dog-1"))
                .put("started_at", "2026-06-01T08:00:00Z"));
    }

    /** Starts the service from the intent the plugin sent, as Android does. */
    static ServiceController<WalkRecorderService> startService() {
        // Runs create and then one start command with flags 0 and start id 1.
        return Robolectric.buildService(WalkRecorderService.class, nextStart()).create().startCommand(0, 1);
    }

    /** The next START the plugin sent, delivered to the running service. */
    static void deliverNextStart(ServiceController<WalkRecorderService> service) {
        service.withIntent(nextStart()).startCommand(0, 2);
    }

    private static Intent nextStart() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails at once if the plugin's last started service was not a START.
        assertEquals(WalkRecorderService.ACTION_START, intent.getAction());
        return intent;
    }

    /** A fix delivered by the platform's GPS provider, north of the start by metres. */
    static void deliverFix(int second, double metresNorth, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // At 111 320 m per degree of latitude, 10 m north adds about 0.0000898 degrees.
        location.setLatitude(60.17 + metresNorth / 111_320.0);
        location.setLongitude(24.94);
        location.setAccuracy(accuracy);
        location.setTime(START + second * 1_000L);
        // Elapsed time counts from 0 at second 0, matching the seconds passed in.
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void walkStartedFromTheBridgeRecordsFilteredFixesUntilDiscarded() throws Exception {
        JSONObject started = AppHarness.resolved(activity, PLUGIN, "start", startOptions("user-1", "walk-1"));
        assertEquals("recording", started.getJSONObject("recording").getString("state"));
        startService();

        deliverFix(0, 0, 5);
        deliverFix(5, 10, 5);
        // At 150 m the accuracy is above the 100 m the filter accepts, so this fix is rejected as
        // invalid_or_inaccurate.
        deliverFix(10, 20, 150);
        // Against the last accepted fix at 5 s and 10 m, 20 m in 10 s is accepted, leaving three
        // points.
        deliverFix(15, 30, 5);

        JSONObject walk = AppHarness.resolved(activity, PLUGIN, "getState", user("user-1"))
                .getJSONObject("recording");
        assertEquals(3, walk.getJSONArray("path_points").length());
        JSONObject quality = walk.getJSONObject("quality");
        assertEquals(3, quality.getInt("accepted_count"));
        assertEquals(1, quality.getJSONObject("rejected_by_reason").getInt("invalid_or_inaccurate"));

        // stop leaves the recording finishing instead of removing it.
        JSONObject stopped = AppHarness.resolved(activity, PLUGIN, "stop", user("user-1"));
        assertEquals("finishing", stopped.getJSONObject("recording").getString("state"));

        // Discarding leaves a tombstone that stays pending until markDiscardSynced names the same
        // recording id.
        JSONObject discarded = AppHarness.resolved(activity, PLUGIN, "discard", user("user-1"));
        assertEquals("walk-1", discarded.getJSONObject("discard_tombstone").getString("client_recording_id"));
        JSONArray pending = AppHarness.resolved(activity, PLUGIN, "getPendingDiscards", user("user-1"))
                .getJSONArray("discard_tombstones");
        assertEquals(1, pending.length());
        AppHarness.resolved(activity, PLUGIN, "markDiscardSynced", user("user-1").put("client_recording_id", "walk-1"));
        assertEquals(0, AppHarness.resolved(activity, PLUGIN, "getPendingDiscards", user("user-1"))
                .getJSONArray("discard_tombstones").length());
        // After the discard no recording remains for the user.
        assertFalse(AppHarness.resolved(activity, PLUGIN, "getState", user("user-1")).has("recording"));
    }

    @Test
    public void pluginRefusesWalksItDoesNotOwn() throws Exception {
        // No user_id in the recording, so it is invalid.
        assertEquals("INVALID_RECORDING", AppHarness.rejected(activity, PLUGIN, "start",
                new JSONObject().put("recording", new JSONObject().put("client_recording_id", "walk-1"))));
        AppHarness.resolved(activity, PLUGIN, "start", startOptions("user-1", "walk-1"));
        assertEquals("ACTIVE_RECORDING_DIFFERENT_USER",
                AppHarness.rejected(activity, PLUGIN, "start", startOptions("user-2", "walk-2")));
        // The refused start left user-2 with no recording.
        assertFalse(AppHarness.resolved(activity, PLUGIN, "getState", user("user-2")).has("recording"));
        // A stop from a user without a recording is refused.
        assertEquals("RECORDING_NOT_FOUND", AppHarness.rejected(activity, PLUGIN, "stop", user("user-2")));
    }
}
