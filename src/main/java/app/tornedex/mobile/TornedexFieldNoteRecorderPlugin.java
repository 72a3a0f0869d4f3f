/*
 * Lets the web layer start, inspect, stop and clear one native field-note audio recording. A start
 * request goes through the microphone prompt, and on Android 13 and later the notification prompt,
 * and is then validated. It is saved to FieldNoteRecorderStore as a starting record before
 * FieldNoteRecorderService is started in the foreground. Background threads poll the store with
 * awaitState until the service reports the wanted state. Stop and clear act only when the caller's
 * capture_id matches the stored captureId.
 */
package app.tornedex.mobile;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "TornedexFieldNoteRecorder",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class TornedexFieldNoteRecorderPlugin extends Plugin {
    private FieldNoteRecorderStore store;

    @Override
    public void load() {
        store = new FieldNoteRecorderStore(getContext());
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            requestNotificationPermissionOrStart(call);
            return;
        }
        requestPermissionForAlias("microphone", call, "startAfterMicrophonePermission");
    }

    @PermissionCallback
    private void startAfterMicrophonePermission(PluginCall call) {
        // The callback re-reads the permission state, and a denial rejects before anything is
        // saved or started.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("MICROPHONE_PERMISSION_DENIED", "MICROPHONE_PERMISSION_DENIED");
            return;
        }
        requestNotificationPermissionOrStart(call);
    }

    private void requestNotificationPermissionOrStart(PluginCall call) {
        // Notification permission is a runtime prompt only from Android 13 (TIRAMISU). Older
        // versions go straight to starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "startAfterNotificationPermission");
            return;
        }
        startAuthorized(call);
    }

    @PermissionCallback
    private void startAfterNotificationPermission(PluginCall call) {
        // Recording starts whatever the user chose: notification permission is asked for, but a
        // denial does not block recording.
        startAuthorized(call);
    }

    private void startAuthorized(PluginCall call) {
        JSObject requestedRecording = call.getObject("recording");
        // A missing recording object yields an empty capture id. The first check below rejects it
        // before any optString call on null.
        String captureId = requestedRecording == null ? "" : requestedRecording.optString("captureId");
        boolean isExerciseRecording = requestedRecording != null
            && "exercise".equals(requestedRecording.optString("kind"));
        // captureId, eventId and groupId are always required. A normal recording also needs
        // registrationId. An exercise recording needs actorId and must have no registrationId, so
        // kind exercise with actorId a1 and registrationId r1 is rejected.
        if (captureId.isEmpty()
            || (!isExerciseRecording && requestedRecording.optString("registrationId").isEmpty())
            || (isExerciseRecording
                && (requestedRecording.optString("actorId").isEmpty()
                    || !requestedRecording.optString("registrationId").isEmpty()))
            || requestedRecording.optString("eventId").isEmpty()
            || requestedRecording.optString("groupId").isEmpty()) {
            call.reject("INVALID_FIELD_NOTE_RECORDING", "INVALID_FIELD_NOTE_RECORDING");
            return;
        }

        JSONObject existing = store.load();
        if (existing != null) {
            File existingFile = new File(existing.optString("filePath"));
            // A failed recording without any captured audio is discarded; anything else is kept.
            boolean stillUsable = !"failed".equals(existing.optString("state"))
                || (existingFile.isFile() && existingFile.length() > 0);
            if (stillUsable) {
                // A repeated start with the same capture id is answered with the stored record, so
                // a retried call does not start a second recording.
                if (captureId.equals(existing.optString("captureId"))) {
                    resolveRecording(call, existing);
                    return;
                }
                call.reject("FIELD_NOTE_RECORDING_ALREADY_ACTIVE", "FIELD_NOTE_RECORDING_ALREADY_ACTIVE");
                return;
            }
            // The failed record's leftover file, holding no audio, is deleted and the store is
            // emptied before the new start.
            if (existingFile.isFile()) {
                existingFile.delete();
            }
            store.clear();
        }

        try {
            // The request is copied, so the stored record carries every caller field plus the
            // state and times added here.
            JSONObject prepared = new JSONObject(requestedRecording.toString());
            prepared.put("state", "starting");
            // A startedAt supplied by the caller is kept. Otherwise the current instant is used in
            // ISO-8601 form.
            prepared.put("startedAt", requestedRecording.optString("startedAt", Instant.now().toString()));
            prepared.put("updatedAt", Instant.now().toString());
            store.save(prepared);
            ContextCompat.startForegroundService(
                getContext(),
                new Intent(getContext(), FieldNoteRecorderService.class)
                    .setAction(FieldNoteRecorderService.ACTION_START)
            );
            // Waiting runs on its own thread so the plugin method returns at once. The call is
            // resolved or rejected later from that thread.
            new Thread(() -> {
                // This waits up to 10 000 ms for this capture id to reach recording. On timeout,
                // the store's errorCode, if present, becomes the rejection message.
                if (!FieldNoteRecorderService.awaitState(store, captureId, "recording", 10_000L)) {
                    JSONObject failure = store.load();
                    call.reject(failure == null ? "NATIVE_FIELD_NOTE_START_FAILED" : failure.optString("errorCode", "NATIVE_FIELD_NOTE_START_FAILED"));
                    return;
                }
                resolveRecording(call, store.load());
            }, "tornedex-field-note-start").start();
        } catch (Exception error) {
            call.reject("NATIVE_FIELD_NOTE_START_FAILED", error);
        }
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject capabilities = new JSObject();
        capabilities.put("groupExercise", true);
        call.resolve(capabilities);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        resolveRecording(call, store.load());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        JSONObject current = matchingRecording(call);
        if (current == null) {
            call.reject("FIELD_NOTE_RECORDING_NOT_FOUND", "FIELD_NOTE_RECORDING_NOT_FOUND");
            return;
        }
        String captureId = current.optString("captureId");
        // The stop intent goes through startService. Completion is detected by polling for ready,
        // with the same 10 000 ms limit and error handling as start.
        getContext().startService(
            new Intent(getContext(), FieldNoteRecorderService.class)
                .setAction(FieldNoteRecorderService.ACTION_STOP)
        );
        new Thread(() -> {
            if (!FieldNoteRecorderService.awaitState(store, captureId, "ready", 10_000L)) {
                JSONObject failure = store.load();
                call.reject(failure == null ? "NATIVE_FIELD_NOTE_STOP_FAILED" : failure.optString("errorCode", "NATIVE_FIELD_NOTE_STOP_FAILED"));
                return;
            }
            resolveRecording(call, store.load());
        }, "tornedex-field-note-stop").start();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        JSONObject current = matchingRecording(call);
        if (current == null) {
            // Clearing an unknown or different capture id succeeds and does nothing.
            call.resolve();
            return;
        }
        String state = current.optString("state");
        // Records in the starting or recording state are never cleared here; they must be stopped
        // first.
        if ("recording".equals(state) || "starting".equals(state)) {
            call.reject("FIELD_NOTE_RECORDING_ACTIVE", "FIELD_NOTE_RECORDING_ACTIVE");
            return;
        }
        File file = new File(current.optString("filePath"));
        if (file.isFile()) {
            file.delete();
        }
        store.clear();
        call.resolve();
    }

    private JSONObject matchingRecording(PluginCall call) {
        JSONObject current = store.load();
        // The caller's id is read from capture_id, while the stored record keys it as captureId.
        String captureId = call.getString("capture_id", "");
        if (current == null || !captureId.equals(current.optString("captureId"))) {
            return null;
        }
        return current;
    }

    private void resolveRecording(PluginCall call, JSONObject recording) {
        JSObject result = new JSObject();
        if (recording != null) {
            try {
                JSObject payload = new JSObject(recording.toString());
                String filePath = recording.optString("filePath");
                if (!filePath.isEmpty()) {
                    payload.put("fileUri", Uri.fromFile(new File(filePath)).toString());
                }
                result.put("recording", payload);
            } catch (JSONException error) {
                call.reject("NATIVE_FIELD_NOTE_SERIALIZATION_FAILED", error);
                return;
            }
        }
        call.resolve(result);
    }
}
