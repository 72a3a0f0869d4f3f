/*
 * Robolectric tests of the TornedexFieldNoteRecorder plugin together with
 * FieldNoteRecorderService. Audio recording and notification permissions are granted before
 * launch. For start and stop, a test posts the call, takes the service intent the plugin started,
 * delivers it through a ServiceController, and only then waits for the answer. The audio file
 * lives at files/field-notes/<captureId>.m4a.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FieldNoteRecordingTest {
    private static final String PLUGIN = "TornedexFieldNoteRecorder";
    private MainActivity activity;

    @Before
    public void launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    private static JSONObject recording(String captureId) throws Exception {
        // Holds the capture, registration, event and group ids and a dog name; the test below
        // drops eventId to get INVALID_FIELD_NOTE_RECORDING.
        return new JSONObject().put("recording", new JSONObject().put("captureId", captureId)
                .put("registrationId", "registration-1").put("eventId", "event-1")
                .put("groupId", "group-1").put("dogName", "Rex"));
    }

    private static JSONObject capture(String captureId) throws Exception {
        return new JSONObject().put("capture_id", captureId);
    }

    /** The intent the plugin sends to the service from its thread, as Android delivers it. */
    private static Intent nextServiceIntent(String action) throws Exception {
        Intent intent = null;
        // Polls every 10 ms, at most 500 times, because the plugin starts the service from another
        // thread; if no intent arrives, getAction on null throws and the test fails.
        for (int wait = 0; intent == null && wait < 500; wait++) {
            Thread.sleep(10);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(action, intent.getAction());
        return intent;
    }

    private ServiceController<FieldNoteRecorderService> startRecording(String captureId) throws Exception {
        String call = AppHarness.post(activity, PLUGIN, "start", recording(captureId));
        // Creates the service and delivers the start intent with start id 1; the stop intent later
        // reuses this controller with start id 2.
        ServiceController<FieldNoteRecorderService> service = Robolectric.buildService(
                FieldNoteRecorderService.class, nextServiceIntent(FieldNoteRecorderService.ACTION_START))
                .create().startCommand(0, 1);
        JSONObject started = AppHarness.data(AppHarness.answer(activity, call)).getJSONObject("recording");
        assertEquals("recording", started.getString("state"));
        // The recording's file URI points under the app files folder, named by the capture id.
        assertTrue(started.getString("fileUri").endsWith("/files/field-notes/" + captureId + ".m4a"));
        return service;
    }

    @Test
    public void fieldNoteIsRecordedStoppedAndCleared() throws Exception {
        ServiceController<FieldNoteRecorderService> service = startRecording("capture-1");
        File audio = new File(activity.getFilesDir(), "field-notes/capture-1.m4a");
        // Writes 8 bytes where the audio would be, so the stopped recording must report sizeBytes
        // 8.
        Files.write(audio.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});

        String call = AppHarness.post(activity, PLUGIN, "stop", capture("capture-1"));
        // The same service instance receives the stop intent.
        service.withIntent(nextServiceIntent(FieldNoteRecorderService.ACTION_STOP)).startCommand(0, 2);
        JSONObject stopped = AppHarness.data(AppHarness.answer(activity, call)).getJSONObject("recording");
        assertEquals("ready", stopped.getString("state"));
        assertEquals(8, stopped.getLong("sizeBytes"));
        assertTrue(stopped.getLong("durationMs") >= 0);

        // clear deletes the audio file and leaves no recording in getState.
        AppHarness.resolved(activity, PLUGIN, "clear", capture("capture-1"));
        assertFalse(audio.exists());
        assertFalse(AppHarness.resolved(activity, PLUGIN, "getState", null).has("recording"));
        // getCapabilities reports groupExercise as true.
        assertTrue(AppHarness.resolved(activity, PLUGIN, "getCapabilities", null).getBoolean("groupExercise"));
    }

    @Test
    public void pluginRefusesInvalidAndConflictingRecordings() throws Exception {
        JSONObject withoutEvent = recording("capture-1");
        withoutEvent.getJSONObject("recording").remove("eventId");
        assertEquals("INVALID_FIELD_NOTE_RECORDING", AppHarness.rejected(activity, PLUGIN, "start", withoutEvent));
        JSONObject exercise = recording("capture-1");
        // An exercise kind with an actorId is refused the same way.
        exercise.getJSONObject("recording").put("kind", "exercise").put("actorId", "actor-1");
        assertEquals("INVALID_FIELD_NOTE_RECORDING", AppHarness.rejected(activity, PLUGIN, "start", exercise));

        // While one capture is recording, a start with another id gets
        // FIELD_NOTE_RECORDING_ALREADY_ACTIVE, and clearing the active one gets
        // FIELD_NOTE_RECORDING_ACTIVE.
        startRecording("capture-1");
        assertEquals("FIELD_NOTE_RECORDING_ALREADY_ACTIVE",
                AppHarness.rejected(activity, PLUGIN, "start", recording("capture-2")));
        assertEquals("FIELD_NOTE_RECORDING_ACTIVE",
                AppHarness.rejected(activity, PLUGIN, "clear", capture("capture-1")));
    }
}
