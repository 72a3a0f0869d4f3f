/*
 * A Capacitor plugin that lets the web layer drive a native walk recorder. Starting checks
 * location permission and then, on API 33 and later, notification permission, before saving a
 * "recording" descriptor to WalkRecorderStore and starting WalkRecorderService. Every later call
 * that reads the descriptor goes through ownedRecording, so it acts only when the caller's user_id
 * matches the stored one. The store holds a single current recording; transport credentials live
 * in a separate store and are cleared along with it. Discarding queues a tombstone that stays
 * listable until markDiscardSynced removes it.
 */
package app.tornedex.mobile;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.time.Instant;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
  name = "TornedexWalkRecorder",
  permissions = {
    @Permission(
      alias = "location",
      strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
    ),
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class TornedexWalkRecorderPlugin extends Plugin {
  private WalkRecorderStore store;
  private WalkTransportCredentialsStore credentialsStore;

  @Override
  public void load() {
    store = new WalkRecorderStore(getContext());
    credentialsStore = new WalkTransportCredentialsStore(getContext());
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Location is mandatory. The same call is parked and resumed in startAfterPermission after the
    // system prompt.
    if (getPermissionState("location") != PermissionState.GRANTED) {
      requestPermissionForAlias("location", call, "startAfterPermission");
      return;
    }
    requestNotificationPermissionOrStart(call);
  }

  @PermissionCallback
  private void startAfterPermission(PluginCall call) {
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("LOCATION_PERMISSION_DENIED", "LOCATION_PERMISSION_DENIED");
      return;
    }
    requestNotificationPermissionOrStart(call);
  }

  private void requestNotificationPermissionOrStart(PluginCall call) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions go straight
    // to starting.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "startAfterNotificationPermission");
      return;
    }
    startAuthorized(call);
  }

  @PermissionCallback
  private void startAfterNotificationPermission(PluginCall call) {
    // POST_NOTIFICATIONS improves visibility but is not a substitute for location permission.
    startAuthorized(call);
  }

  private void startAuthorized(PluginCall call) {
    JSObject descriptor = call.getObject("recording");
    // Both identifiers must be non-empty; optString turns missing keys into empty strings, so
    // missing keys are rejected too.
    if (descriptor == null || descriptor.optString("user_id").isEmpty() || descriptor.optString("client_recording_id").isEmpty()) {
      call.reject("INVALID_RECORDING", "INVALID_RECORDING");
      return;
    }
    JSONObject existing = store.load();
    // A start while this user is already recording returns the existing descriptor without
    // restarting the service or touching credentials; another user's active recording blocks the
    // start. A stored descriptor in any other state is overwritten by the new one.
    if (existing != null && "recording".equals(existing.optString("state"))) {
      if (!descriptor.optString("user_id").equals(existing.optString("user_id"))) {
        call.reject("ACTIVE_RECORDING_DIFFERENT_USER", "ACTIVE_RECORDING_DIFFERENT_USER");
        return;
      }
      resolveRecording(call, existing);
      return;
    }

    try {
      // The descriptor is copied through its text form, so the changes below do not alter the
      // call's own object.
      JSONObject start = new JSONObject(descriptor.toString());
      // Invalid credentials throw before anything is saved, so the start is rejected with no
      // descriptor stored.
      boolean nativeTransportReady = configureCredentialsIfPresent(call);
      start.put("native_transport_ready", nativeTransportReady);
      start.put("state", "recording");
      start.put("engine", "native");
      start.put("updated_at", Instant.now().toString());
      // Quality data supplied by the caller is kept, but platform and recorder_version are always
      // overwritten.
      JSONObject quality = start.optJSONObject("quality");
      if (quality == null) quality = new JSONObject();
      quality.put("platform", "android");
      quality.put("recorder_version", "android-native-v2");
      start.put("quality", quality);
      store.save(start);

      Intent intent = new Intent(getContext(), WalkRecorderService.class)
        .setAction(WalkRecorderService.ACTION_START);
      ContextCompat.startForegroundService(getContext(), intent);
      resolveRecording(call, start);
    } catch (Exception e) {
      call.reject("NATIVE_RECORDER_START_FAILED", e);
    }
  }

  @PluginMethod
  public void getState(PluginCall call) {
    JSONObject descriptor = store.load();
    String userId = call.getString("user_id", "");
    // A missing user_id defaults to an empty string, which never matches a descriptor saved by
    // start, since start rejects an empty user_id. A mismatch resolves with no recording key.
    if (descriptor != null && !userId.equals(descriptor.optString("user_id"))) descriptor = null;
    resolveRecording(call, descriptor);
  }

  @PluginMethod
  public void configureTransport(PluginCall call) {
    JSONObject existing = ownedRecording(call);
    if (existing == null) {
      call.reject("RECORDING_NOT_FOUND", "RECORDING_NOT_FOUND");
      return;
    }
    try {
      JSObject transport = call.getObject("transport");
      // Unlike start, this call requires a transport object, and invalid credentials reject it.
      if (transport == null) throw new IllegalArgumentException("WALK_TRANSPORT_CREDENTIALS_REQUIRED");
      JSONObject credentials = new JSONObject(transport.toString());
      if (!WalkDropTransport.validCredentials(credentials)) {
        throw new IllegalArgumentException("WALK_TRANSPORT_CREDENTIALS_INVALID");
      }
      credentialsStore.save(credentials);
      existing.put("native_transport_ready", true);
      existing.put("updated_at", Instant.now().toString());
      store.save(existing);
      // The service is re-signalled only while recording; a finishing or finished recording just
      // gets the readiness flag.
      if ("recording".equals(existing.optString("state"))) {
        Intent intent = new Intent(getContext(), WalkRecorderService.class).setAction(WalkRecorderService.ACTION_START);
        ContextCompat.startForegroundService(getContext(), intent);
      }
      resolveRecording(call, existing);
    } catch (Exception e) {
      call.reject("NATIVE_TRANSPORT_CONFIG_FAILED", e);
    }
  }

  @PluginMethod
  public void updateNote(PluginCall call) {
    JSONObject descriptor = ownedRecording(call);
    if (descriptor == null) {
      call.reject("RECORDING_NOT_FOUND", "RECORDING_NOT_FOUND");
      return;
    }
    try {
      descriptor.put("note", call.getString("note", ""));
      descriptor.put("updated_at", Instant.now().toString());
      store.save(descriptor);
      resolveRecording(call, descriptor);
    } catch (Exception e) {
      call.reject("NATIVE_RECORDER_UPDATE_FAILED", e);
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    JSONObject descriptor = ownedRecording(call);
    if (descriptor == null) {
      call.reject("RECORDING_NOT_FOUND", "RECORDING_NOT_FOUND");
      return;
    }
    try {
      // An ended_at from an earlier stop is kept, so a retried stop does not move the end time.
      if (!descriptor.has("ended_at")) descriptor.put("ended_at", Instant.now().toString());
      descriptor.put("state", "finishing");
      descriptor.put("updated_at", Instant.now().toString());
      store.save(descriptor);
      Intent intent = new Intent(getContext(), WalkRecorderService.class)
        .setAction(WalkRecorderService.ACTION_STOP);
      getContext().startService(intent);
      // awaitCheckpointIdle blocks for up to 30 s, so it runs off the plugin thread. The
      // descriptor is reloaded afterwards to pick up whatever was saved while draining.
      new Thread(() -> {
        boolean drained = WalkRecorderService.awaitCheckpointIdle(30000L);
        if (!drained) {
          call.reject("NATIVE_TRANSPORT_QUIESCE_TIMEOUT", "NATIVE_TRANSPORT_QUIESCE_TIMEOUT");
          return;
        }
        resolveRecording(call, store.load());
      }, "tornedex-walk-finish").start();
    } catch (Exception e) {
      call.reject("NATIVE_RECORDER_STOP_FAILED", e);
    }
  }

  @PluginMethod
  public void markFinishFailed(PluginCall call) {
    JSONObject descriptor = ownedRecording(call);
    if (descriptor == null) {
      call.reject("RECORDING_NOT_FOUND", "RECORDING_NOT_FOUND");
      return;
    }
    try {
      descriptor.put("state", "finish_failed");
      // A missing error_code is recorded as INTERNAL_ERROR.
      descriptor.put("last_error_code", call.getString("error_code", "INTERNAL_ERROR"));
      store.save(descriptor);
      resolveRecording(call, descriptor);
    } catch (Exception e) {
      call.reject("NATIVE_RECORDER_UPDATE_FAILED", e);
    }
  }

  @PluginMethod
  public void markSynced(PluginCall call) {
    JSONObject descriptor = ownedRecording(call);
    if (descriptor == null) {
      call.reject("RECORDING_NOT_FOUND", "RECORDING_NOT_FOUND");
      return;
    }
    // Clears both the descriptor and the transport credentials and resolves with no data; a later
    // getState returns no recording.
    store.clear();
    credentialsStore.clear();
    call.resolve();
  }

  @PluginMethod
  public void updateDeliveryState(PluginCall call) {
    JSONObject descriptor = ownedRecording(call);
    if (descriptor == null) {
      call.reject("RECORDING_NOT_FOUND", "RECORDING_NOT_FOUND");
      return;
    }
    try {
      // Both lists default to empty arrays and replace the stored ones wholesale.
      JSONArray seenIds = call.getArray("live_find_seen_ids", new JSArray());
      JSONArray ackIds = call.getArray("pending_live_find_ack_ids", new JSArray());
      descriptor.put("live_find_seen_ids", seenIds);
      descriptor.put("pending_live_find_ack_ids", ackIds);
      descriptor.put("updated_at", Instant.now().toString());
      JSONArray pendingFinds = descriptor.optJSONArray("native_pending_live_finds");
      // Drops pending finds whose reservation_id is among the seen ids. For example, pending
      // [{reservation_id:"a"},{reservation_id:"b"}] with seen ["a"] leaves [{reservation_id:"b"}];
      // entries that are not objects are dropped as well.
      if (pendingFinds != null && pendingFinds.length() > 0) {
        HashSet<String> seenIdSet = new HashSet<>();
        for (int index = 0; index < seenIds.length(); index++) seenIdSet.add(seenIds.optString(index));
        JSONArray remaining = new JSONArray();
        for (int index = 0; index < pendingFinds.length(); index++) {
          JSONObject entry = pendingFinds.optJSONObject(index);
          if (entry != null && !seenIdSet.contains(entry.optString("reservation_id"))) remaining.put(entry);
        }
        descriptor.put("native_pending_live_finds", remaining);
      }
      store.save(descriptor);
      resolveRecording(call, descriptor);
    } catch (Exception e) {
      call.reject("NATIVE_RECORDER_UPDATE_FAILED", e);
    }
  }

  @PluginMethod
  public void discard(PluginCall call) {
    JSONObject descriptor = ownedRecording(call);
    if (descriptor == null) {
      call.reject("RECORDING_NOT_FOUND", "RECORDING_NOT_FOUND");
      return;
    }
    try {
      // The tombstone keeps only identifying fields, with dog_ids defaulting to an empty array.
      JSONObject tombstone = new JSONObject()
        .put("user_id", descriptor.optString("user_id"))
        .put("client_recording_id", descriptor.optString("client_recording_id"))
        .put("dog_ids", descriptor.optJSONArray("dog_ids") == null ? new JSONArray() : descriptor.optJSONArray("dog_ids"))
        .put("started_at", descriptor.optString("started_at"))
        .put("cancelled_at", Instant.now().toString());
      // The tombstone is queued before anything is cleared, so if queueing throws, the recording
      // and credentials stay intact and the call is rejected.
      store.queueDiscard(tombstone);
      Intent intent = new Intent(getContext(), WalkRecorderService.class).setAction(WalkRecorderService.ACTION_STOP);
      getContext().startService(intent);
      store.clear();
      credentialsStore.clear();
      JSObject result = new JSObject();
      result.put("discard_tombstone", new JSObject(tombstone.toString()));
      call.resolve(result);
    } catch (Exception e) {
      call.reject("NATIVE_RECORDER_DISCARD_FAILED", e);
    }
  }

  @PluginMethod
  public void getPendingDiscards(PluginCall call) {
    try {
      JSObject result = new JSObject();
      // The caller's user_id, defaulting to an empty string, is passed to listDiscards.
      result.put("discard_tombstones", store.listDiscards(call.getString("user_id", "")));
      call.resolve(result);
    } catch (Exception e) {
      call.reject("NATIVE_RECORDER_DISCARD_READ_FAILED", e);
    }
  }

  @PluginMethod
  public void markDiscardSynced(PluginCall call) {
    String userId = call.getString("user_id", "");
    String recordingId = call.getString("client_recording_id", "");
    // Both identifiers are required because removeDiscard is keyed on the pair.
    if (userId.isEmpty() || recordingId.isEmpty()) {
      call.reject("INVALID_DISCARD_TOMBSTONE", "INVALID_DISCARD_TOMBSTONE");
      return;
    }
    store.removeDiscard(userId, recordingId);
    call.resolve();
  }

  @PluginMethod
  public void recordLifecycle(PluginCall call) {
    JSONObject descriptor = ownedRecording(call);
    if (descriptor == null) {
      // Unlike the other per-recording calls, a missing or foreign recording resolves quietly here
      // instead of rejecting.
      call.resolve();
      return;
    }
    try {
      JSONObject quality = descriptor.optJSONObject("quality");
      if (quality == null) quality = new JSONObject();
      JSONArray events = quality.optJSONArray("lifecycle_events");
      if (events == null) events = new JSONArray();
      // Each call appends one event with the type given, defaulting to "unknown", and the current
      // time.
      events.put(new JSONObject()
        .put("type", call.getString("type", "unknown"))
        .put("occurred_at", Instant.now().toString()));
      quality.put("lifecycle_events", events);
      descriptor.put("quality", quality);
      store.save(descriptor);
      call.resolve();
    } catch (Exception e) {
      call.reject("NATIVE_RECORDER_UPDATE_FAILED", e);
    }
  }

  // Resolves with an empty object when descriptor is null. Otherwise the descriptor is copied
  // through its text form into a JSObject under "recording".
  private void resolveRecording(PluginCall call, JSONObject descriptor) {
    JSObject result = new JSObject();
    if (descriptor != null) {
      try {
        result.put("recording", new JSObject(descriptor.toString()));
      } catch (JSONException e) {
        call.reject("NATIVE_RECORDER_SERIALIZATION_FAILED", e);
        return;
      }
    }
    call.resolve(result);
  }

  // A missing user_id in the call defaults to an empty string, which must equal the stored user_id
  // for the descriptor to be returned.
  private JSONObject ownedRecording(PluginCall call) {
    JSONObject descriptor = store.load();
    if (descriptor == null) return null;
    if (!call.getString("user_id", "").equals(descriptor.optString("user_id"))) return null;
    return descriptor;
  }

  // Returns false when no transport object is supplied. Otherwise it saves valid credentials and
  // returns true, or throws on invalid ones without saving.
  private boolean configureCredentialsIfPresent(PluginCall call) throws Exception {
    JSObject transport = call.getObject("transport");
    if (transport == null) return false;
    JSONObject credentials = new JSONObject(transport.toString());
    if (!WalkDropTransport.validCredentials(credentials)) {
      throw new IllegalArgumentException("WALK_TRANSPORT_CREDENTIALS_INVALID");
    }
    credentialsStore.save(credentials);
    return true;
  }
}
