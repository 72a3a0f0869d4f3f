/*
 * Runs an Android service that records walk GPS fixes into a persisted session and periodically
 * pushes them to the server. Location callbacks pass each fix through WalkRecorderFilter and save
 * accepted points and quality counters via WalkRecorderStore. A single-thread executor sends
 * checkpoints, acknowledges pending finds and merges new finds back into the session. Every step
 * reloads the session from the store and saves it again, and the synchronized methods serialize
 * these read-modify-write cycles between the location thread and the transport thread. A static
 * in-flight flag allows one checkpoint at a time and lets awaitCheckpointIdle block until it
 * finishes.
 */
package app.tornedex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns Android location registration for an active walk. On Android 10 and
 * newer it runs as a foreground service of the location type.
 */
public class WalkRecorderService extends Service {
    static final String ACTION_START = "app.tornedex.mobile.walk.START";
    static final String ACTION_STOP = "app.tornedex.mobile.walk.STOP";

    private static final String CHANNEL_ID = "tornedex_walk_recording";
    private static final int NOTIFICATION_ID = 4401;
    /**
     * Serves both as the executor's fixed delay for forced checkpoints and as the minimum spacing
     * between unforced ones triggered by new points.
     */
    private static final long CHECKPOINT_INTERVAL_MS = 15_000;
    /**
     * Once a session holds this many points, further fixes are refused and logged as an error.
     */
    private static final int MAX_PATH_POINTS = 20_000;
    /**
     * Static, so every service instance and awaitCheckpointIdle see one shared in-flight state;
     * the monitor is notified each time the flag is cleared.
     */
    private static final AtomicBoolean checkpointInFlight = new AtomicBoolean(false);
    private static final Object checkpointMonitor = new Object();

    private WalkRecorderStore store;
    private WalkTransportCredentialsStore credentialsStore;
    private FusedLocationProviderClient locationClient;
    private LocationCallback callback;
    private final ScheduledExecutorService transportExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Time of the last checkpoint dispatch, compared against CHECKPOINT_INTERVAL_MS for unforced
     * requests.
     */
    private volatile long lastCheckpointAttemptAt;

    @Override
    public void onCreate() {
        super.onCreate();
        store = new WalkRecorderStore(this);
        credentialsStore = new WalkTransportCredentialsStore(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        createChannel();
        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                for (Location location : result.getLocations()) {
                    acceptLocation(location);
                }
            }
        };
        // Forced checkpoints run every 15 s on the transport thread, so queued points are still
        // sent even when no new fixes arrive.
        transportExecutor.scheduleWithFixedDelay(
            () -> scheduleCheckpoint(true), CHECKPOINT_INTERVAL_MS, CHECKPOINT_INTERVAL_MS, TimeUnit.MILLISECONDS
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent ends recording directly, without reading the stored session.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopRecording();
            return START_NOT_STICKY;
        }

        // After process recreation, only continue a persisted active session.
        JSONObject session = store.load();
        // A null intent after the system restarts a sticky service lands here, and it is accepted
        // only while the stored session is still in the recording state.
        if (session == null || !"recording".equals(session.optString("state"))) {
            stopSelf();
            return START_NOT_STICKY;
        }

        startForegroundRecorder();
        startLocationUpdates();
        appendLifecycle("native_service_started");
        scheduleCheckpoint(true);
        // START_STICKY asks the system to recreate the service if its process is killed, which
        // leads back to the session check above.
        return START_STICKY;
    }

    private void startForegroundRecorder() {
        Intent openApp = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent activity = PendingIntent.getActivity(
            this, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tornedex)
            .setContentTitle("Tornedex")
            .setContentText(getString(R.string.walk_recording_notification))
            .setOngoing(true)
            .setContentIntent(activity)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
        // The location service type applies only from Android 10; earlier versions pass 0.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            : 0;
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type);
    }

    private void startLocationUpdates() {
        // High accuracy every 5 s, at most one fix per 2 s, and only after at least 1 m of
        // movement.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000)
            .setMinUpdateIntervalMillis(2_000)
            .setMinUpdateDistanceMeters(1)
            .build();
        // Clears any registration for this callback first, so a repeated start command does not
        // leave an earlier request in place.
        locationClient.removeLocationUpdates(callback);
        try {
            // Failures can arrive either asynchronously through the task or synchronously as a
            // SecurityException; both record permissionDenied for permission problems.
            locationClient.requestLocationUpdates(request, callback, getMainLooper())
                .addOnFailureListener(error -> recordError(
                    error instanceof SecurityException ? "permissionDenied" : "positionUnavailable"
                ));
        } catch (SecurityException error) {
            recordError("permissionDenied");
        }
    }

    /**
     * Synchronized with the other session writers, because this load-modify-save cycle would
     * otherwise lose updates made by the transport thread.
     */
    private synchronized void acceptLocation(Location location) {
        JSONObject session = store.load();
        if (session == null || !"recording".equals(session.optString("state"))) {
            return;
        }

        try {
            session.put("gps_error", JSONObject.NULL);
            JSONObject quality = session.optJSONObject("quality");
            if (quality == null) {
                quality = new JSONObject();
            }
            quality.put("raw_callback_count", quality.optInt("raw_callback_count") + 1);
            JSONArray points = session.optJSONArray("path_points");
            if (points == null) {
                points = new JSONArray();
            }
            // On this path the session loaded above is not saved; appendLifecycle and recordError
            // each load, change and save their own copy, in that order.
            if (points.length() >= MAX_PATH_POINTS) {
                appendLifecycle("point_limit_reached");
                recordError("unknown");
                return;
            }

            JSONObject candidate = new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("timestamp", Instant.ofEpochMilli(location.getTime()).toString())
                .put("accuracy", location.getAccuracy());
            // Rejected fixes only bump rejected_by_reason and client_filtered_points; they never
            // become the reference point for later checks.
            String reason = WalkRecorderFilter.rejectionReason(points, candidate);
            if (reason != null) {
                JSONObject byReason = quality.optJSONObject("rejected_by_reason");
                if (byReason == null) {
                    byReason = new JSONObject();
                }
                byReason.put(reason, byReason.optInt(reason) + 1);
                quality.put("rejected_by_reason", byReason)
                    .put("client_filtered_points", quality.optInt("client_filtered_points") + 1);
            } else {
                if (points.length() > 0) {
                    long gap = WalkRecorderFilter.elapsedMilliseconds(points.getJSONObject(points.length() - 1), candidate);
                    // Gaps are counted in whole seconds by integer division: a 45,900 ms gap adds
                    // 1 interruption, 45 to total_gap_seconds and 45 to gap_durations_seconds.
                    if (gap > WalkRecorderFilter.GAP_THRESHOLD_MS) {
                        quality.put("interruption_count", quality.optInt("interruption_count") + 1)
                            .put("total_gap_seconds", quality.optInt("total_gap_seconds") + gap / 1_000);
                        JSONArray gaps = quality.optJSONArray("gap_durations_seconds");
                        if (gaps == null) {
                            gaps = new JSONArray();
                        }
                        gaps.put(gap / 1_000);
                        quality.put("gap_durations_seconds", gaps);
                    }
                }
                points.put(candidate);
                quality.put("accepted_count", quality.optInt("accepted_count") + 1);
                session.put("path_points", points);
            }
            session.put("quality", quality).put("updated_at", Instant.now().toString());
            store.save(session);
            // Unforced, so a burst of fixes triggers at most one checkpoint per interval.
            scheduleCheckpoint(false);
        } catch (Exception error) {
            recordError("unknown");
        }
    }

    private void scheduleCheckpoint(boolean force) {
        long now = System.currentTimeMillis();
        // A forced request ignores the interval but still needs the in-flight flag; when another
        // checkpoint is running, the request is dropped, not queued.
        if (
            (force || now - lastCheckpointAttemptAt >= CHECKPOINT_INTERVAL_MS)
                && checkpointInFlight.compareAndSet(false, true)
        ) {
            lastCheckpointAttemptAt = now;
            try {
                // The flag is cleared and waiters are woken even when sending throws; a failure's
                // message becomes the stored transport error code.
                transportExecutor.execute(() -> {
                    boolean recoveryPending = false;
                    try {
                        recoveryPending = sendCheckpoint();
                    } catch (Exception error) {
                        recordTransportError(error.getMessage());
                    } finally {
                        checkpointInFlight.set(false);
                        synchronized (checkpointMonitor) {
                            checkpointMonitor.notifyAll();
                        }
                    }
                    // Cursor recovery left points the server has not accepted; send them right away.
                    if (recoveryPending) {
                        // Runs after the flag is cleared so the follow-up checkpoint can claim it
                        // again.
                        scheduleCheckpoint(true);
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // After shutdown the executor rejects new work, so the flag must be released here
                // or it would stay set for good.
                checkpointInFlight.set(false);
                synchronized (checkpointMonitor) {
                    checkpointMonitor.notifyAll();
                }
            }
        }
    }

    /**
     * Waits until no checkpoint is in flight, returning false on timeout or interrupt; a negative
     * timeout counts as zero, so it returns the current idle state at once.
     */
    static boolean awaitCheckpointIdle(long timeoutMilliseconds) {
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMilliseconds);
        synchronized (checkpointMonitor) {
            while (checkpointInFlight.get()) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return false;
                }
                try {
                    checkpointMonitor.wait(remaining);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns true only when the server's cursor recovery left local points it has not accepted,
     * which tells the caller to send again immediately.
     */
    private boolean sendCheckpoint() throws Exception {
        JSONObject credentials = credentialsStore.load();
        if (!WalkDropTransport.validCredentials(credentials)) {
            return false;
        }
        JSONObject session = store.load();
        if (
            session == null
                || !"recording".equals(session.optString("state"))
                || session.optBoolean("native_transport_disabled")
        ) {
            return false;
        }

        WalkDropTransport transport = new WalkDropTransport();
        JSONObject acknowledgement = WalkDropTransport.acknowledgementRequest(session);
        if (acknowledgement != null) {
            // Pending find ids are acknowledged before the checkpoint; if this call throws, the
            // ids stay pending and no checkpoint is sent this round.
            transport.invoke(credentials, acknowledgement);
            // The session is reloaded under the lock because the recording may have changed or
            // ended during the network call.
            synchronized (this) {
                JSONObject current = store.load();
                if (sameRecording(session, current)) {
                    current.put("pending_live_find_ack_ids", new JSONArray());
                    store.save(current);
                }
            }
        }

        // Reloaded so the checkpoint includes points added while the acknowledgement was in
        // flight.
        session = store.load();
        JSONArray points = session == null ? null : session.optJSONArray("path_points");
        int pointCount = points == null ? 0 : points.length();
        int checkpointSequence = session == null ? 0 : session.optInt("native_checkpoint_sequence", 0);
        // Nothing is sent until the session holds at least 10 points and has points beyond the
        // saved sequence.
        if (
            session == null
                || !"recording".equals(session.optString("state"))
                || pointCount < 10
                || pointCount <= checkpointSequence
        ) {
            return false;
        }

        JSONObject response = transport.invoke(credentials, WalkDropTransport.checkpointRequest(session));
        synchronized (this) {
            JSONObject current = store.load();
            if (!sameRecording(session, current) || !"recording".equals(current.optString("state"))) {
                return false;
            }
            JSONArray currentPoints = current.optJSONArray("path_points");
            // Without an explicit accepted sequence, every submitted point counts as accepted,
            // using the count from the snapshot that was sent.
            int accepted = response.has("accepted_checkpoint_sequence")
                ? response.optInt("accepted_checkpoint_sequence", pointCount)
                : pointCount;
            // Example: 40 points sent, the server accepts 32 with cursor_recovery and a cursor
            // matching local index 31, so 32 is retained and the next checkpoint starts from
            // there.
            int retained = response.optBoolean("cursor_recovery")
                ? WalkDropTransport.recoveredSequence(
                        currentPoints, response.optJSONObject("accepted_transport_cursor"), accepted
                    )
                : Math.max(0, Math.min(currentPoints == null ? 0 : currentPoints.length(), accepted));
            // A disabled or expired server session sets native_transport_disabled, which stops
            // later checkpoints for this recording; a successful round also clears the last
            // transport error.
            current.put("native_checkpoint_sequence", retained)
                .put(
                    "native_transport_disabled",
                    "disabled".equals(response.optString("session_status"))
                        || "expired".equals(response.optString("session_status"))
                )
                .put("native_last_checkpoint_at", Instant.now().toString())
                .remove("native_transport_error");
            mergeFinds(current, response.optJSONArray("finds"));
            store.save(current);
            return response.optBoolean("cursor_recovery")
                && currentPoints != null
                && retained < currentPoints.length();
        }
    }

    /**
     * Recordings are matched only by client_recording_id; a null on either side never matches.
     */
    private static boolean sameRecording(JSONObject expected, JSONObject current) {
        return expected != null
            && current != null
            && expected.optString("client_recording_id")
                .equals(current.optString("client_recording_id"));
    }

    /**
     * Adds finds whose reservation_id is not already in live_find_seen_ids or
     * native_pending_live_finds, tagging each with the current recording id.
     */
    private static void mergeFinds(JSONObject session, JSONArray response) throws Exception {
        if (response == null || response.length() == 0) {
            return;
        }
        Set<String> known = new HashSet<>();
        JSONArray seen = session.optJSONArray("live_find_seen_ids");
        JSONArray pending = session.optJSONArray("native_pending_live_finds");
        if (pending == null) {
            pending = new JSONArray();
        }
        if (seen != null) {
            for (int index = 0; index < seen.length(); index += 1) {
                known.add(seen.optString(index));
            }
        }
        for (int index = 0; index < pending.length(); index += 1) {
            JSONObject find = pending.optJSONObject(index);
            if (find != null) {
                known.add(find.optString("reservation_id"));
            }
        }
        for (int index = 0; index < response.length(); index += 1) {
            JSONObject find = response.optJSONObject(index);
            String id = find == null ? "" : find.optString("reservation_id");
            // known.add returns false for a repeat, so a duplicate inside the same response is
            // added only once, and an empty id is skipped.
            if (!id.isEmpty() && known.add(id)) {
                find.put("client_recording_id", session.optString("client_recording_id"));
                pending.put(find);
            }
        }
        session.put("native_pending_live_finds", pending);
    }

    /**
     * A null or empty message is stored as NATIVE_CHECKPOINT_FAILED, so an error always carries a
     * code.
     */
    private synchronized void recordTransportError(String code) {
        JSONObject session = store.load();
        if (session == null) {
            return;
        }
        try {
            session.put(
                "native_transport_error",
                new JSONObject()
                    .put("code", code == null || code.isEmpty() ? "NATIVE_CHECKPOINT_FAILED" : code)
                    .put("occurred_at", Instant.now().toString())
            );
            store.save(session);
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends a typed, timestamped event to quality.lifecycle_events; with no stored session,
     * nothing is recorded.
     */
    private synchronized void appendLifecycle(String type) {
        JSONObject session = store.load();
        if (session == null) {
            return;
        }
        try {
            JSONObject quality = session.optJSONObject("quality");
            if (quality == null) {
                quality = new JSONObject();
            }
            JSONArray events = quality.optJSONArray("lifecycle_events");
            if (events == null) {
                events = new JSONArray();
            }
            events.put(new JSONObject().put("type", type).put("occurred_at", Instant.now().toString()));
            quality.put("lifecycle_events", events);
            session.put("quality", quality);
            store.save(session);
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps every error in the quality.gps_errors history and also sets gps_error to the latest
     * one, which the next accepted location clears.
     */
    private synchronized void recordError(String code) {
        JSONObject session = store.load();
        if (session == null) {
            return;
        }
        try {
            JSONObject quality = session.optJSONObject("quality");
            if (quality == null) {
                quality = new JSONObject();
            }
            JSONArray errors = quality.optJSONArray("gps_errors");
            if (errors == null) {
                errors = new JSONArray();
            }
            errors.put(new JSONObject().put("code", code).put("occurred_at", Instant.now().toString()));
            quality.put("gps_errors", errors);
            session.put("quality", quality).put(
                "gps_error",
                new JSONObject().put("code", code).put("occurred_at", Instant.now().toString())
            );
            store.save(session);
        } catch (Exception ignored) {
        }
    }

    private void stopRecording() {
        locationClient.removeLocationUpdates(callback);
        // shutdown lets an already queued checkpoint finish but rejects new ones, which
        // scheduleCheckpoint handles.
        transportExecutor.shutdown();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Repeats the cleanup from stopRecording, because the system can destroy the service
        // without a stop intent.
        locationClient.removeLocationUpdates(callback);
        transportExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Low importance keeps the ongoing recording notification from making a sound.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            getString(R.string.walk_recording_channel),
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(getString(R.string.walk_recording_channel_description));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
