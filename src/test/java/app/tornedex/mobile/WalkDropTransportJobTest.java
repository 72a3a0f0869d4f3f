package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WalkDropTransportJobTest {
    private static final String PLUGIN = "TornedexWalkRecorder";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private MainActivity activity;
    private ServiceController<WalkRecorderService> service;

    @Before
    public void startWalkWithoutCredentials() throws Exception {
        File drops = folder.newFile("drops.json");
        // 50 / 111 320 degrees of latitude is about 50 m, so the drop lies 50 m north of the
        // start, within the 0 to 110 m the fixes cover.
        Files.writeString(drops.toPath(), "[{\"reservation_id\":\"drop-1\",\"latitude\":"
                + (60.17 + 50 / 111_320.0) + ",\"longitude\":24.94}]");
        server = new StandInServer("--port", "8443", "--app-id", "tornedex-app", "--token", "token-1",
                "--drops", drops.getPath());
        activity = WalkRecordingTest.launchWithLocation();
        AppHarness.resolved(activity, PLUGIN, "start", WalkRecordingTest.startOptions("user-1", "walk-1"));
        service = WalkRecordingTest.startService();
        // Fixes every 5 s, 10 m apart at 5 m accuracy, twelve in all, so the path reaches sequence
        // 12.
        for (int fix = 0; fix < 12; fix++) WalkRecordingTest.deliverFix(fix * 5, fix * 10, 5);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private JSONObject transport(String serverUrl, String token) throws Exception {
        return WalkRecordingTest.user("user-1").put("transport", new JSONObject()
                .put("server_url", serverUrl).put("app_id", "tornedex-app")
                .put("access_token", token).put("functions_version", "v1"));
    }

    private JSONObject configureAndCheckpoint(String token) throws Exception {
        AppHarness.resolved(activity, PLUGIN, "configureTransport", transport("https://localhost:8443", token));
        WalkRecordingTest.deliverNextStart(service);
        // Waits up to 20 000 ms for the service's checkpoint work to go idle.
        assertTrue(WalkRecorderService.awaitCheckpointIdle(20_000));
        return AppHarness.resolved(activity, PLUGIN, "getState", WalkRecordingTest.user("user-1"))
                .getJSONObject("recording");
    }

    @Test
    public void checkpointReachesTheServerAndItsFindsLandInTheWalk() throws Exception {
        JSONObject walk = configureAndCheckpoint("token-1");
        // 21 is the length of "walk_drop_checkpoint " with its trailing space, so the rest of the
        // line is the server's JSON answer.
        JSONObject answer = new JSONObject(server.awaitLine("walk_drop_checkpoint ").substring(21));
        assertEquals(12, answer.getInt("accepted_checkpoint_sequence"));
        assertEquals(12, walk.getInt("native_checkpoint_sequence"));
        JSONArray finds = walk.getJSONArray("native_pending_live_finds");
        assertEquals("drop-1", finds.getJSONObject(0).getString("reservation_id"));

        // Marks drop-1 as seen and awaiting acknowledgement, which the next transport round must
        // send.
        AppHarness.resolved(activity, PLUGIN, "updateDeliveryState", WalkRecordingTest.user("user-1")
                .put("live_find_seen_ids", new JSONArray().put("drop-1"))
                .put("pending_live_find_ack_ids", new JSONArray().put("drop-1")));
        // A thirteenth fix, so the next checkpoint carries sequence 13.
        WalkRecordingTest.deliverFix(60, 120, 5);
        AppHarness.resolved(activity, PLUGIN, "configureTransport", transport("https://localhost:8443", "token-1"));
        WalkRecordingTest.deliverNextStart(service);
        assertTrue(WalkRecorderService.awaitCheckpointIdle(20_000));
        int acknowledged = server.lines.indexOf(server.awaitLine("walk_drop_acknowledge "));
        int second = server.lines.indexOf(server.awaitLine("walk_drop_checkpoint {\"accepted_checkpoint_sequence\": 13"));
        // The acknowledgement must come after the server's earlier output and before the
        // sequence-13 checkpoint.
        assertTrue(acknowledged > 0 && acknowledged < second);
        walk = AppHarness.resolved(activity, PLUGIN, "getState", WalkRecordingTest.user("user-1"))
                .getJSONObject("recording");
        // Once acknowledged, drop-1 is gone from both pending lists.
        assertEquals(0, walk.getJSONArray("pending_live_find_ack_ids").length());
        assertEquals(0, walk.getJSONArray("native_pending_live_finds").length());
    }

    @Test
    public void refusedCredentialsAreReportedNotSent() throws Exception {
        assertEquals("NATIVE_TRANSPORT_CONFIG_FAILED", AppHarness.rejected(activity, PLUGIN,
                "configureTransport", transport("http://localhost:8443", "token-1")));
        // A wrong token is accepted locally; the server's refusal shows only in the walk's state.
        JSONObject walk = configureAndCheckpoint("wrong-token");
        assertEquals("UNAUTHORIZED", walk.getJSONObject("native_transport_error").getString("code"));
    }
}
