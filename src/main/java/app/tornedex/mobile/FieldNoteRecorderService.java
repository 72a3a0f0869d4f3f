/*
 * Records one field-note audio clip in a foreground service, driven by a JSON descriptor that must
 * already be in FieldNoteRecorderStore with state "starting" when the service starts. A start
 * moves the descriptor from "starting" to "recording" once a MediaRecorder is writing an .m4a file
 * under files/field-notes. An ACTION_STOP intent then finalizes it as "ready" or "failed", with
 * duration and size. A stored "recording" with no live recorder, or destruction mid-recording, is
 * saved as an interrupted clip. Each state change notifies STATE_MONITOR so threads blocked in
 * awaitState recheck the store.
 */
package app.tornedex.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.File;
import java.time.Instant;

import org.json.JSONObject;

public class FieldNoteRecorderService extends Service {
  static final String ACTION_START = "app.tornedex.mobile.fieldnote.START";
  static final String ACTION_STOP = "app.tornedex.mobile.fieldnote.STOP";
  private static final String CHANNEL_ID = "tornedex_field_note_recording";
  private static final int NOTIFICATION_ID = 4402;
  /**
   * Static so the static awaitState and signalStateChanged share one lock no matter which service
   * instance or caller thread is involved.
   */
  private static final Object STATE_MONITOR = new Object();
  private FieldNoteRecorderStore store;
  private MediaRecorder recorder;

  @Override
  public void onCreate() {
    super.onCreate();
    store = new FieldNoteRecorderStore(this);
    createChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Stop is handled before the stored state is looked at, so it works whatever state the
    // descriptor is in.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopRecording();
      return START_NOT_STICKY;
    }

    JSONObject descriptor = store.load();
    // The recorder field is set only by startRecording on this instance. A stored "recording" with
    // a null recorder means the clip was left by an earlier instance, for example after a
    // START_STICKY restart with a null intent, so the partial file is kept rather than
    // re-recorded.
    if (descriptor != null && "recording".equals(descriptor.optString("state")) && recorder == null) {
      preserveInterruptedRecording(descriptor);
      stopSelf();
      return START_NOT_STICKY;
    }
    // Only "starting" begins a new clip; a missing descriptor or any other state just stops the
    // service.
    if (descriptor == null || !"starting".equals(descriptor.optString("state"))) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // The foreground notification is posted before recording begins, so the service is foreground
    // with the microphone type before the microphone is opened.
    startForegroundRecorder(descriptor.optString("dogName"));
    startRecording(descriptor);
    return START_STICKY;
  }

  private void startForegroundRecorder(String dogName) {
    PendingIntent openApp = PendingIntent.getActivity(
      this,
      0,
      new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    // optString returns an empty string for a missing key, so dogName is never null here and an
    // absent name selects the generic text.
    String content = dogName.isEmpty()
      ? getString(R.string.field_note_recording_notification)
      : getString(R.string.field_note_recording_notification_dog, dogName);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_tornedex)
      .setContentTitle(getString(R.string.field_note_recording_title))
      .setContentText(content)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(openApp)
      .setCategory(NotificationCompat.CATEGORY_SERVICE);

    // The microphone foreground-service type exists only from API 30; older versions pass 0.
    int serviceTypes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
    ServiceCompat.startForeground(this, NOTIFICATION_ID, builder.build(), serviceTypes);
  }

  @SuppressWarnings("deprecation")
  private MediaRecorder newRecorder() {
    // The Context constructor exists from API 31; older versions need the deprecated no-argument
    // constructor, hence the suppression.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return new MediaRecorder(this);
    return new MediaRecorder();
  }

  private void startRecording(JSONObject descriptor) {
    try {
      File directory = new File(getFilesDir(), "field-notes");
      if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("FIELD_NOTE_DIRECTORY_FAILED");
      File output = new File(directory, descriptor.optString("captureId") + ".m4a");
      // A leftover file for the same captureId is deleted so a repeated start does not reuse old
      // audio.
      if (output.exists() && !output.delete()) throw new IllegalStateException("FIELD_NOTE_FILE_RESET_FAILED");

      recorder = newRecorder();
      // MediaRecorder requires this order: source, then format, then encoder and its settings,
      // then output file, prepare and start.
      recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setAudioSamplingRate(44_100);
      recorder.setAudioEncodingBitRate(128_000);
      recorder.setOutputFile(output.getAbsolutePath());
      recorder.prepare();
      recorder.start();

      // The descriptor is saved only after start succeeds; the filePath written here is what
      // stopRecording and preserveInterruptedRecording later read.
      descriptor.put("filePath", output.getAbsolutePath());
      descriptor.put("mimeType", "audio/mp4");
      descriptor.put("state", "recording");
      descriptor.put("updatedAt", Instant.now().toString());
      store.save(descriptor);
    } catch (Exception error) {
      releaseRecorder();
      markFailed(descriptor, "NATIVE_FIELD_NOTE_START_FAILED");
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    } finally {
      // Runs on success and failure alike, so waiters see either "recording" or "failed".
      signalStateChanged();
    }
  }

  private void stopRecording() {
    JSONObject descriptor = store.load();
    if (descriptor == null) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      signalStateChanged();
      return;
    }
    try {
      // MediaRecorder.stop throws if no valid audio was captured; that lands in the catch and the
      // clip is marked as a stop failure.
      if (recorder != null) recorder.stop();
      File output = new File(descriptor.optString("filePath"));
      String endedAt = Instant.now().toString();
      // startedAt must be an ISO-8601 instant; if it is missing or malformed, the parse throws and
      // the clip is marked failed even if audio exists.
      long startedAt = Instant.parse(descriptor.optString("startedAt")).toEpochMilli();
      descriptor.put("endedAt", endedAt);
      // Clamped so a clock that moved backwards gives 0; for example, started at 10:00:00.000 and
      // ended at 10:00:05.250 gives 5250.
      descriptor.put("durationMs", Math.max(0L, Instant.parse(endedAt).toEpochMilli() - startedAt));
      descriptor.put("sizeBytes", output.isFile() ? output.length() : 0L);
      // "ready" requires an existing, non-empty file; otherwise the state is "failed" with the
      // missing-audio code below.
      descriptor.put("state", output.isFile() && output.length() > 0L ? "ready" : "failed");
      if (!output.isFile() || output.length() <= 0L) descriptor.put("errorCode", "NATIVE_FIELD_NOTE_AUDIO_MISSING");
      descriptor.put("updatedAt", endedAt);
      store.save(descriptor);
    } catch (Exception error) {
      markFailed(descriptor, "NATIVE_FIELD_NOTE_STOP_FAILED");
    } finally {
      // Cleanup runs whether finalizing succeeded or not, so the recorder is released and the
      // service always ends.
      releaseRecorder();
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      signalStateChanged();
    }
  }

  /**
   * Save errors are swallowed, so a failed save leaves the previously stored state in place.
   */
  private void markFailed(JSONObject descriptor, String errorCode) {
    try {
      descriptor.put("state", "failed");
      descriptor.put("errorCode", errorCode);
      descriptor.put("updatedAt", Instant.now().toString());
      store.save(descriptor);
    } catch (Exception ignored) {}
  }

  /**
   * Does not stop the recorder itself: the caller in onStartCommand has none, and onDestroy stops
   * it first. The interrupted code is set even when the clip is "ready", and no durationMs is
   * written.
   */
  private void preserveInterruptedRecording(JSONObject descriptor) {
    try {
      File output = new File(descriptor.optString("filePath"));
      String endedAt = Instant.now().toString();
      descriptor.put("state", output.isFile() && output.length() > 0L ? "ready" : "failed");
      descriptor.put("endedAt", endedAt);
      descriptor.put("sizeBytes", output.isFile() ? output.length() : 0L);
      descriptor.put("errorCode", "NATIVE_FIELD_NOTE_INTERRUPTED");
      descriptor.put("updatedAt", endedAt);
      store.save(descriptor);
    } catch (Exception ignored) {}
    signalStateChanged();
  }

  private void releaseRecorder() {
    // Nulling the field makes repeated calls harmless; reset and release are guarded separately so
    // one failing does not skip the other.
    if (recorder == null) return;
    try { recorder.reset(); } catch (Exception ignored) {}
    try { recorder.release(); } catch (Exception ignored) {}
    recorder = null;
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      getString(R.string.field_note_recording_channel),
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription(getString(R.string.field_note_recording_channel_description));
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  /**
   * Rereads the store under the monitor until the descriptor for captureId reaches expected
   * (true). It returns false if the descriptor disappears, belongs to another capture, turns
   * "failed", the deadline passes or the thread is interrupted. wait releases the monitor, so
   * signalStateChanged can get in and wake it early.
   */
  static boolean awaitState(FieldNoteRecorderStore store, String captureId, String expected, long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    synchronized (STATE_MONITOR) {
      while (System.currentTimeMillis() < deadline) {
        JSONObject descriptor = store.load();
        if (descriptor == null || !captureId.equals(descriptor.optString("captureId"))) return false;
        String state = descriptor.optString("state");
        if (expected.equals(state)) return true;
        if ("failed".equals(state)) return false;
        try {
          // Each wait lasts at most 250 ms so changes that nobody signals are still polled. It is
          // at least 1 ms because wait(0) would block indefinitely; with 100 ms left it waits 100,
          // with 900 left it waits 250.
          STATE_MONITOR.wait(Math.min(250L, Math.max(1L, deadline - System.currentTimeMillis())));
        } catch (InterruptedException error) {
          // Restores the interrupt flag cleared by the exception so the caller can still see it.
          Thread.currentThread().interrupt();
          return false;
        }
      }
      return false;
    }
  }

  private static void signalStateChanged() {
    synchronized (STATE_MONITOR) { STATE_MONITOR.notifyAll(); }
  }

  @Override
  public void onDestroy() {
    JSONObject descriptor = store == null ? null : store.load();
    // Only an instance that owns a running recorder stops it here, so the MPEG-4 file is finalized
    // before it is saved as interrupted.
    if (descriptor != null && "recording".equals(descriptor.optString("state")) && recorder != null) {
      try { recorder.stop(); } catch (Exception ignored) {}
      preserveInterruptedRecording(descriptor);
    }
    releaseRecorder();
    signalStateChanged();
    super.onDestroy();
  }
}
