/*
 * Checks two update channels, candidate and release, by fetching a small JSON manifest for each
 * over HTTPS. The newer manifest is offered in a dialog, and if accepted the APK is downloaded and
 * checked for size, hash, package, version and signing certificate before it is handed to the
 * system installer through a FileProvider. Checks start from page script through the JavaScript
 * bridge or from onResume on a timer. Each caller claims the shared busy flag before queuing work
 * on one background thread, and the queued task clears it in its finally block. Shared preferences
 * hold check times, a deferral, and the path of a verified APK awaiting install, which a later
 * resume picks up.
 */
package app.tornedex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Each instance is bound to one Activity and at most one WebView. After close() the executor is
 * shut down, so the instance cannot run further checks or downloads.
 */
final class TornedexUpdateManager implements AutoCloseable {
    /**
     * Name under which this object is exposed to page script. close() removes the same name.
     */
    private static final String JAVASCRIPT_INTERFACE = "TornedexUpdates";
    private static final String PREFERENCES = "tornedex_direct_updates_v1";
    /**
     * Wall-clock times in milliseconds of the last candidate check and the last release check. The
     * default of zero makes the first resume count as due.
     */
    private static final String LAST_CANDIDATE_CHECK_AT = "last_candidate_check_at";
    private static final String LAST_CHECK_AT = "last_check_at";
    /**
     * Version code the user put off with the Later button, and the time until which that deferral
     * lasts. Manual checks ignore both.
     */
    private static final String DEFERRED_VERSION = "deferred_version";
    private static final String DEFERRED_UNTIL = "deferred_until";
    /**
     * Absolute path and version code of a verified APK that still has to be installed. Both are
     * written before the installer is opened and read back in resumePendingInstall.
     */
    private static final String PENDING_APK = "pending_apk";
    private static final String PENDING_VERSION = "pending_version";
    /**
     * The loop below makes at most six requests, so five redirects are followed and a sixth
     * redirect response fails.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * A single worker thread runs manifest checks and downloads one after another, never in
     * parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set with compareAndSet on the UI thread before work is queued, and cleared by that work on
     * the executor. This allows one check or download at a time.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private WebView webView;
    private AlertDialog updateDialog;
    private AlertDialog progressDialog;
    /**
     * Volatile so the value written by close() is visible to any thread that reads it afterwards.
     */
    private volatile boolean closed;

    TornedexUpdateManager(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A null argument or a second call is ignored, so only the first WebView gets the bridge.
     */
    void attach(WebView webView) {
        if (webView == null || this.webView != null) return;
        this.webView = webView;
        webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE);
    }

    /**
     * Bridge methods are called on a WebView background thread, so the work is posted to the UI
     * thread, where toasts and dialogs can be shown.
     */
    @JavascriptInterface
    public void checkNow() {
        activity.runOnUiThread(this::runManualCheck);
    }

    /**
     * Refuses to start while a walk or field note is being recorded, or while other update work
     * holds the busy flag. Otherwise it checks both channels and reports every outcome, including
     * failure.
     */
    private void runManualCheck() {
        if (closed || activity.isFinishing()) return;
        if (isWalkRecording()) {
            Toast.makeText(activity, R.string.update_check_blocked_walk, Toast.LENGTH_LONG).show();
            return;
        }
        if (isFieldNoteRecording()) {
            Toast.makeText(activity, R.string.update_check_blocked_recording, Toast.LENGTH_LONG).show();
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(activity, R.string.update_check_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stamping both times restarts both intervals, so the next resume does not repeat this
        // check right away.
        long now = System.currentTimeMillis();
        preferences.edit()
                .putLong(LAST_CANDIDATE_CHECK_AT, now)
                .putLong(LAST_CHECK_AT, now)
                .apply();
        executor.execute(() -> checkForUpdate(now, true, true, true));
    }

    /**
     * A pending verified APK takes priority. When one is handled, no update check runs on this
     * resume.
     */
    void onResume() {
        if (closed || activity.isFinishing()) return;
        if (resumePendingInstall()) return;
        long now = System.currentTimeMillis();
        // The recording state is read once and passed to both policy calls.
        boolean recordingActive = isRecordingActive();
        // Candidates every 5 minutes, releases every 6 hours.
        boolean candidate = AppUpdatePolicy.shouldCheck(
                now,
                preferences.getLong(LAST_CANDIDATE_CHECK_AT, 0),
                BuildConfig.CANDIDATE_UPDATE_CHECK_INTERVAL_MS,
                recordingActive);
        boolean release = AppUpdatePolicy.shouldCheck(
                now,
                preferences.getLong(LAST_CHECK_AT, 0),
                BuildConfig.UPDATE_CHECK_INTERVAL_MS,
                recordingActive);
        // If nothing is due, or other work holds the flag, the times are not stamped, so a later
        // resume tries again.
        if ((!candidate && !release) || !busy.compareAndSet(false, true)) return;
        SharedPreferences.Editor editor = preferences.edit();
        // Only the channels that were due are stamped, so the other channel keeps its own
        // interval.
        if (candidate) editor.putLong(LAST_CANDIDATE_CHECK_AT, now);
        if (release) editor.putLong(LAST_CHECK_AT, now);
        editor.apply();
        executor.execute(() -> checkForUpdate(now, candidate, release, false));
    }

    /**
     * Runs on the executor. Each requested channel is read on its own, the newer result is picked,
     * and the offer policy is applied. Only a manual check shows a toast when nothing is offered.
     */
    private void checkForUpdate(
            long now,
            boolean checkCandidate,
            boolean checkRelease,
            boolean manual) {
        try {
            AppUpdateManifest candidate = checkCandidate
                    ? readManifestOrNull(BuildConfig.CANDIDATE_UPDATE_MANIFEST_URL, true)
                    : null;
            AppUpdateManifest release = checkRelease
                    ? readManifestOrNull(BuildConfig.UPDATE_MANIFEST_URL, false)
                    : null;
            AppUpdateManifest manifest = newer(candidate, release);
            // Null covers a channel that was not requested, could not be fetched, or failed
            // validation. A manual check reports all of these as a failed check.
            if (manifest == null) {
                if (manual) showToast(R.string.update_check_failed);
                return;
            }
            // Zeros stand in for no deferral, so a manual check can re-offer a version the user
            // put off.
            long deferredVersion = manual ? 0 : preferences.getLong(DEFERRED_VERSION, 0);
            long deferredUntil = manual ? 0 : preferences.getLong(DEFERRED_UNTIL, 0);
            // Recording is read again here because it may have started while the manifests were
            // being fetched.
            if (!AppUpdatePolicy.shouldOffer(
                    manifest.versionCode,
                    BuildConfig.VERSION_CODE,
                    deferredVersion,
                    deferredUntil,
                    now,
                    isRecordingActive())) {
                if (manual) showToast(R.string.update_none_available);
                return;
            }
            // The dialog is posted to the UI thread. showUpdateAvailable checks closed and
            // recording again at the moment it runs.
            activity.runOnUiThread(() -> showUpdateAvailable(manifest));
        } catch (Exception error) {
            if (manual) showToast(R.string.update_check_failed);
        } finally {
            // The flag is released even while the dialog is open. Pressing Update now claims it
            // again in downloadAndInstall.
            busy.set(false);
        }
    }

    /**
     * The closed and finishing checks run when the toast is about to show, not when it was
     * requested, because close() may happen in between.
     */
    private void showToast(int messageId) {
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isFinishing()) {
                Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The boolean from requireTrustedManifestUri must match the channel being read. A mismatch, or
     * any exception from fetching, parsing or validating, returns null, so a failure on one
     * channel does not stop the other.
     */
    private AppUpdateManifest readManifestOrNull(String uri, boolean candidate) {
        try {
            URI manifestUri = new URI(uri);
            if (AppUpdateManifest.requireTrustedManifestUri(manifestUri) != candidate) return null;
            String json = readSmallHttps(manifestUri, AppUpdateManifest.MAX_MANIFEST_BYTES, candidate);
            // The manifest is parsed against this build's application id and pinned certificate
            // hash.
            return AppUpdateManifest.parse(
                    json,
                    manifestUri,
                    BuildConfig.APPLICATION_ID,
                    BuildConfig.RELEASE_CERTIFICATE_SHA256);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * The candidate wins when there is no release, or when the policy prefers it by version code.
     * Otherwise the release is returned, which may be null.
     */
    private AppUpdateManifest newer(AppUpdateManifest candidate, AppUpdateManifest release) {
        if (candidate != null && (release == null || AppUpdatePolicy.shouldPreferCandidate(
                candidate.versionCode,
                release.versionCode))) {
            return candidate;
        }
        return release;
    }

    /**
     * Runs on the UI thread. If an update dialog is already showing, this offer is dropped rather
     * than shown on top of it.
     */
    private void showUpdateAvailable(AppUpdateManifest manifest) {
        if (closed || activity.isFinishing() || isRecordingActive()) return;
        if (updateDialog != null && updateDialog.isShowing()) return;
        updateDialog = new AlertDialog.Builder(activity)
                .setTitle(manifest.candidate
                        ? R.string.update_candidate_available_title
                        : R.string.update_available_title)
                .setMessage(activity.getString(
                        manifest.candidate
                                ? R.string.update_candidate_available_message
                                : R.string.update_available_message,
                        manifest.versionName))
                .setNegativeButton(R.string.update_later, (dialog, which) -> preferences.edit()
                        .putLong(DEFERRED_VERSION, manifest.versionCode)
                        // Defer for one day.
                        .putLong(DEFERRED_UNTIL, System.currentTimeMillis() + BuildConfig.UPDATE_DEFER_INTERVAL_MS)
                        .apply())
                .setPositiveButton(R.string.update_now, (dialog, which) -> downloadAndInstall(manifest))
                .create();
        // Clearing the field on dismiss lets a later offer open a new dialog.
        updateDialog.setOnDismissListener(dialog -> updateDialog = null);
        updateDialog.show();
    }

    /**
     * Runs on the UI thread from the dialog button. If other work holds the busy flag, it returns
     * without showing anything.
     */
    private void downloadAndInstall(AppUpdateManifest manifest) {
        if (isRecordingActive()) {
            Toast.makeText(activity, R.string.update_check_blocked_recording, Toast.LENGTH_LONG).show();
            return;
        }
        if (!busy.compareAndSet(false, true)) return;
        showProgress();
        executor.execute(() -> {
            File apk = null;
            try {
                // The download is written to a temporary name and renamed only after verifyApk
                // passes, so the version-named file only ever holds a verified APK.
                apk = download(manifest);
                verifyApk(apk, manifest);
                final File verifiedApk = verifiedFile(manifest.versionCode);
                // A leftover file from an earlier download of the same version is deleted first,
                // since renameTo may fail if the target exists.
                if (verifiedApk.exists() && !verifiedApk.delete()) {
                    throw new IllegalStateException("stale verified APK");
                }
                if (!apk.renameTo(verifiedApk)) {
                    throw new IllegalStateException("cannot finalize verified APK");
                }
                // Clearing the local variable stops the catch block from deleting the finalized
                // file.
                apk = null;
                // The path is stored before the installer or the settings screen opens, so
                // onResume can continue the install after the user comes back.
                preferences.edit()
                        .putString(PENDING_APK, verifiedApk.getAbsolutePath())
                        .putLong(PENDING_VERSION, manifest.versionCode)
                        .apply();
                activity.runOnUiThread(() -> {
                    dismissProgress();
                    requestInstall(verifiedApk);
                });
            } catch (Exception error) {
                if (apk != null) {
                    // Remove the download that failed verification or finalization.
                    apk.delete();
                }
                activity.runOnUiThread(() -> {
                    dismissProgress();
                    Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show();
                });
            } finally {
                busy.set(false);
            }
        });
    }

    /**
     * In manifest mode, redirects are checked against the filename "release.json". requireOk
     * rejects a declared length over the limit, and copyBounded enforces the limit on the bytes
     * actually received. The body is decoded as UTF-8.
     */
    private String readSmallHttps(URI uri, long maximumBytes, boolean expectCandidate)
            throws Exception {
        HttpURLConnection connection = openFollowingTrustedRedirects(
                uri,
                "release.json",
                true,
                expectCandidate);
        try {
            requireOk(connection, maximumBytes);
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                copyBounded(input, output, maximumBytes);
                return output.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * For version code 14 the temporary file is "download-14.tmp". The body is limited to the
     * expected size, so a longer body fails while copying, and a shorter one fails the length
     * check below.
     */
    private File download(AppUpdateManifest manifest) throws Exception {
        File directory = updatesDirectory();
        File download = new File(directory, "download-" + manifest.versionCode + ".tmp");
        if (download.exists() && !download.delete()) {
            throw new IllegalStateException("stale download");
        }
        HttpURLConnection connection = openFollowingTrustedRedirects(
                manifest.artifactUri,
                manifest.artifactFilename,
                false,
                manifest.candidate);
        try {
            requireOk(connection, manifest.artifactSizeBytes);
            long contentLength = connection.getContentLengthLong();
            // Minus one means the server sent no length, which is allowed here. Any other value
            // must match the manifest exactly.
            if (contentLength != -1L && contentLength != manifest.artifactSizeBytes) {
                throw new IllegalArgumentException("wrong content length");
            }
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(download)) {
                copyBounded(input, output, manifest.artifactSizeBytes);
            }
            if (download.length() != manifest.artifactSizeBytes) {
                throw new IllegalArgumentException("wrong downloaded size");
            }
            // hex() produces lowercase text, and equals compares case-sensitively, so the manifest
            // hash must be lowercase hex to match.
            if (!manifest.artifactSha256.equals(sha256(download))) {
                throw new IllegalArgumentException("wrong downloaded hash");
            }
            return download;
        } catch (Exception error) {
            download.delete();
            throw error;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the archive's package info with the signature flag that suits the API level. Any
     * mismatch throws, and downloadAndInstall then deletes the file.
     */
    private void verifyApk(File apk, AppUpdateManifest manifest) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            @SuppressWarnings("deprecation")
            int legacyFlag = PackageManager.GET_SIGNATURES;
            flags = legacyFlag;
        }
        PackageInfo info = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (info == null || !BuildConfig.APPLICATION_ID.equals(info.packageName)) {
            throw new IllegalArgumentException("wrong APK package");
        }
        long downloadedVersion;
        // From Android P on, the full long version code is read. Older releases only expose the
        // int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            downloadedVersion = info.getLongVersionCode();
        } else {
            @SuppressWarnings("deprecation")
            int legacyVersion = info.versionCode;
            downloadedVersion = legacyVersion;
        }
        // The APK's own version code must equal the manifest's, and must be above this build's.
        if (downloadedVersion != manifest.versionCode || downloadedVersion <= BuildConfig.VERSION_CODE) {
            throw new IllegalArgumentException("wrong APK version");
        }
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Reject APKs with multiple signers before comparing anything to the pinned certificate.
            if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) {
                throw new IllegalArgumentException("invalid APK signers");
            }
            // The certificate history holds each certificate in a rotation lineage, so a rotated
            // key gives more than one entry and fails the count check below.
            signatures = info.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length != 1) {
            throw new IllegalArgumentException("invalid APK certificate");
        }
        // The SHA-256 of the certificate, as lowercase hex, must equal both the pin built into
        // this app and the value named in the manifest.
        String actualSigningCertificate = hex(MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray()));
        if (!BuildConfig.RELEASE_CERTIFICATE_SHA256.equals(actualSigningCertificate)
                || !manifest.signingCertificateSha256.equals(actualSigningCertificate)) {
            throw new IllegalArgumentException("wrong APK certificate");
        }
    }

    /**
     * Returns true while a usable pending APK exists, which makes onResume skip its check. For
     * example, after version 14 is installed and the build reports version code 14, the stored
     * version is no longer above it, so the entries are cleared and the file is deleted.
     */
    private boolean resumePendingInstall() {
        String pending = preferences.getString(PENDING_APK, null);
        long version = preferences.getLong(PENDING_VERSION, 0);
        if (pending == null || version <= BuildConfig.VERSION_CODE) {
            clearPendingInstall(pending);
            return false;
        }
        File apk = new File(pending);
        // A missing file, or a path that resolves outside the updates directory, clears the stored
        // entries. clearPendingInstall deletes the file only if it lies inside that directory.
        if (!apk.isFile() || !isInsideUpdatesDirectory(apk)) {
            clearPendingInstall(pending);
            return false;
        }
        // Without install permission, true is returned without opening settings again. The entries
        // stay, so each resume keeps skipping checks until the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            return true;
        }
        requestInstall(apk);
        return true;
    }

    /**
     * Without install permission, this opens the unknown-sources settings screen for this package
     * and keeps the pending entries. With permission, it builds a content URI through this app's
     * FileProvider authority and grants read access to the installer.
     */
    private void requestInstall(File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, R.string.update_install_permission, Toast.LENGTH_LONG).show();
            Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + BuildConfig.APPLICATION_ID));
            activity.startActivity(settings);
            return;
        }
        Uri uri = FileProvider.getUriForFile(
                activity,
                BuildConfig.APPLICATION_ID + ".fileprovider",
                apk);
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The installer is opened once. If the user cancels it, later resumes check for updates.
        // The verified file stays, since the installer reads it through the FileProvider.
        clearPendingInstall(null);
        activity.startActivity(install);
    }

    /**
     * Always removes both keys. A file is deleted only when a path is given and it resolves inside
     * the updates directory.
     */
    private void clearPendingInstall(String pending) {
        preferences.edit().remove(PENDING_APK).remove(PENDING_VERSION).apply();
        if (pending != null) {
            File file = new File(pending);
            if (isInsideUpdatesDirectory(file)) file.delete();
        }
    }

    /**
     * The store is closed by try-with-resources. Only the state value "recording" counts as an
     * active walk.
     */
    private boolean isWalkRecording() {
        try (WalkRecorderStore walkStore = new WalkRecorderStore(activity)) {
            JSONObject walk = walkStore.load();
            return walk != null && "recording".equals(walk.optString("state"));
        } catch (Exception error) {
            // Treat an unreadable recorder state as recording.
            return true;
        }
    }

    private boolean isRecordingActive() {
        return isWalkRecording() || isFieldNoteRecording();
    }

    /**
     * Both "starting" and "recording" count as active. As with the walk store, a read failure is
     * treated as active.
     */
    private boolean isFieldNoteRecording() {
        try {
            JSONObject fieldNote = new FieldNoteRecorderStore(activity).load();
            return fieldNote != null
                    && ("starting".equals(fieldNote.optString("state"))
                    || "recording".equals(fieldNote.optString("state")));
        } catch (Exception error) {
            return true;
        }
    }

    /**
     * Redirects are followed by hand. The starting URI is validated for its mode, and each
     * Location header is passed to requireTrustedRedirect before it is requested. The connection
     * for each redirect is closed before the next request. On status 200 the open connection is
     * returned, and the caller must disconnect it.
     */
    private HttpURLConnection openFollowingTrustedRedirects(
            URI initialUri,
            String expectedFilename,
            boolean manifest,
            boolean expectCandidate)
            throws Exception {
        URI current = initialUri;
        if (manifest) {
            if (AppUpdateManifest.requireTrustedManifestUri(current) != expectCandidate) {
                throw new IllegalArgumentException("wrong update channel");
            }
        } else {
            AppUpdateManifest.requireTrustedArtifactUri(current, expectedFilename, expectCandidate);
        }
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = openOnce(current);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) return connection;
            // HttpURLConnection has no named constants for 307 and 308, so these are written as
            // numbers.
            if (status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307
                    || status == 308) {
                try {
                    current = AppUpdateManifest.requireTrustedRedirect(
                            current,
                            connection.getHeaderField("Location"),
                            expectedFilename,
                            manifest,
                            expectCandidate);
                } finally {
                    connection.disconnect();
                }
                continue;
            }
            connection.disconnect();
            throw new IllegalArgumentException("unexpected HTTP status");
        }
        throw new IllegalArgumentException("too many redirects");
    }

    /**
     * Only configures the connection. The request is sent when the caller first reads the response
     * code. Automatic redirects are off so the loop sees every hop.
     */
    private HttpURLConnection openOnce(URI uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
        connection.setRequestProperty("User-Agent", "Tornedex-Android/" + BuildConfig.VERSION_NAME);
        return connection;
    }

    /**
     * An unknown length of minus one passes this check. The actual limit is enforced while
     * copying.
     */
    private void requireOk(HttpURLConnection connection, long maximumBytes) throws Exception {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IllegalArgumentException("unexpected HTTP status");
        }
        if (connection.getContentLengthLong() > maximumBytes) {
            throw new IllegalArgumentException("response too large");
        }
    }

    /**
     * The total is checked before each write, so no bytes past the limit reach the output. With a
     * limit of 20000, the first 16384-byte read is written, and the second brings the total to
     * 32768 and throws before it is written.
     */
    private void copyBounded(InputStream input, OutputStream output, long maximumBytes)
            throws Exception {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maximumBytes) throw new IllegalArgumentException("response too large");
            output.write(buffer, 0, read);
        }
    }

    /**
     * Creates cache/updates if it is missing, then requires its canonical path to start with the
     * canonical cache path, so a link cannot move it elsewhere.
     */
    private File updatesDirectory() throws Exception {
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("cannot create update directory");
        }
        if (!directory.getCanonicalPath().startsWith(activity.getCacheDir().getCanonicalPath())) {
            throw new IllegalStateException("cannot create update directory");
        }
        return directory;
    }

    /**
     * The name depends only on the version code, so downloading the same version again replaces
     * the earlier file.
     */
    private File verifiedFile(long versionCode) throws Exception {
        // For example, version code 14 gives "tornedex-update-14.apk".
        return new File(updatesDirectory(), "tornedex-update-" + versionCode + ".apk");
    }

    /**
     * A separator is appended so the directory itself, or a sibling whose name merely starts with
     * "updates", does not match. Any error returns false, so nothing is deleted.
     */
    private boolean isInsideUpdatesDirectory(File file) {
        try {
            return file.getCanonicalPath().startsWith(updatesDirectory().getCanonicalPath() + File.separator);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * The file is streamed through the digest in 16 KiB chunks rather than loaded into memory
     * whole.
     */
    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending, so the byte -1 becomes "ff" and
     * each byte gives exactly two characters.
     */
    private String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * The dialog cannot be cancelled, so it stays up until the download callback or close()
     * dismisses it.
     */
    private void showProgress() {
        if (closed || activity.isFinishing()) return;
        progressDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.update_downloading)
                .setCancelable(false)
                .create();
        progressDialog.show();
    }

    /**
     * A null dialog is ignored, so both the download callbacks and close() can call this.
     */
    private void dismissProgress() {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * closed is set first so that runnables already posted see it and show nothing. shutdownNow
     * interrupts a running task and drops any queued ones.
     */
    @Override
    public void close() {
        closed = true;
        if (webView != null) {
            webView.removeJavascriptInterface(JAVASCRIPT_INTERFACE);
        }
        webView = null;
        if (updateDialog != null) updateDialog.dismiss();
        updateDialog = null;
        dismissProgress();
        executor.shutdownNow();
    }
}
