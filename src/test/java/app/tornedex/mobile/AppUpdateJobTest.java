/*
 * Runs the app's direct-update flow under Robolectric against a StandInServer given a release
 * folder, then checks dialogs, toasts, started intents, the server's request log and the "updates"
 * cache folder. settle() waits on an empty task submitted to the update manager's private
 * "executor" field, then idles the main looper to run whatever that work posted. The tests set
 * keys of the shared "tornedex_direct_updates_v1" preferences directly to make a check due or to
 * stage a pending install.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobTest {
    /**
     * REPOSITORY prefixes both the manifest path and the artifact path, and TAG names the release
     * folder, so the manifest URL and the files on disk line up.
     */
    private static final String REPOSITORY = "example-owner/tornedex-android-releases/main/";
    private static final String TAG = "android-v1.0.0-beta.14";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Lays out the release host's folder with a release.json for version 14 and its APK. */
    private File releaseFolder(boolean rightSha256) throws Exception {
        File root = folder.newFolder("releases");
        // These bytes are not a signed APK, so the first test expects the download to be refused
        // by the certificate check, as its name says.
        byte[] apk = "an APK built here, not signed by the release key".getBytes(StandardCharsets.UTF_8);
        File artifact = new File(root, REPOSITORY + "releases/" + TAG + "/tornedex-14.apk");
        artifact.getParentFile().mkdirs();
        Files.write(artifact.toPath(), apk);
        StringBuilder sha256 = new StringBuilder();
        // Builds lowercase hex from the digest; & 0xff stops a negative byte from sign-extending,
        // so byte -1 formats as "ff", not "ffffffff".
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) {
            sha256.append(String.format("%02x", value & 0xff));
        }
        // The manifest carries the build's own certificate fingerprint and the true file size.
        // With rightSha256 false, the first two hex digits of the checksum are replaced by "00".
        JSONObject manifest = new JSONObject()
                .put("schema_version", 1).put("distribution", "tornedex-direct")
                .put("application_id", "app.tornedex.mobile")
                .put("version_code", 14).put("version_name", "1.0.0-beta.14")
                .put("signing_certificate_sha256", BuildConfig.RELEASE_CERTIFICATE_SHA256)
                .put("artifact", new JSONObject()
                        .put("filename", "tornedex-14.apk").put("size_bytes", apk.length)
                        .put("sha256", rightSha256 ? sha256.toString() : "00" + sha256.substring(2))
                        .put("url", "https://raw.githubusercontent.com/" + REPOSITORY + "releases/" + TAG + "/tornedex-14.apk"));
        // latest/release.json is the path the app fetches; the tests count it in the host's log
        // lines.
        File release = new File(root, REPOSITORY + "latest/release.json");
        release.getParentFile().mkdirs();
        Files.writeString(release.toPath(), manifest.toString());
        return root;
    }

    private static StandInServer releaseHost(File root) throws Exception {
        return new StandInServer("--app-id", "none", "--token", "none", "--releases", root.getPath());
    }

    private static TornedexUpdateManager manager(MainActivity activity) {
        // The manager is registered as the "TornedexUpdates" JavaScript interface, so it is read
        // back from the shadow WebView.
        return (TornedexUpdateManager) shadowOf(AppHarness.webView(activity)).getJavascriptInterface("TornedexUpdates");
    }

    /** Waits for the manager's background work, then runs what it posted to the UI thread. */
    private static void settle(MainActivity activity) throws Exception {
        // Reflection reaches the private executor, so tests can wait for the check and download
        // work without sleeping.
        Field field = TornedexUpdateManager.class.getDeclaredField("executor");
        field.setAccessible(true);
        ((ExecutorService) field.get(manager(activity))).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls TornedexUpdates.checkNow() from the page's thread. */
    private static void checkNow(MainActivity activity) throws Exception {
        // The interface method runs on its own thread, joined before the looper is idled, so it
        // arrives off the main thread as a call from the page would.
        Thread page = new Thread(manager(activity)::checkNow);
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        settle(activity);
    }

    private static AlertDialog offer(MainActivity activity) {
        // Asserts the offer dialog is showing and names version_name "1.0.0-beta.14" from the
        // manifest.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.update_available_message, "1.0.0-beta.14"),
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void assertRefused(MainActivity activity, AlertDialog dialog) throws Exception {
        // The positive button starts the download; the update_failed toast and an empty updates
        // folder show the APK was rejected and left no file.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle(activity);
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
    }

    @Test
    public void offeredUpdateIsDeferredOfferedAgainAndRefusedByTheCertificateCheck() throws Exception {
        try (StandInServer host = releaseHost(releaseFolder(true))) {
            ActivityController<MainActivity> controller = AppHarness.launch(new Intent(Intent.ACTION_MAIN));
            MainActivity activity = controller.get();
            settle(activity);
            AlertDialog first = offer(activity);
            first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The next automatic check is due, reads the manifest again and stays silent.
            activity.getSharedPreferences("tornedex_direct_updates_v1", Context.MODE_PRIVATE).edit()
                    .putLong("last_check_at", 0).putLong("last_candidate_check_at", 0).commit();
            // Pausing and resuming runs the automatic check that the zeroed timestamps made due.
            controller.pause().resume();
            settle(activity);
            // Two manifest fetches: one at launch and one after resume.
            assertEquals(2, host.lines.stream().filter(line -> line.contains("latest/release.json 200")).count());
            // The latest dialog is still the dismissed first one, so the deferred version produced
            // no new dialog.
            assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(first.isShowing());

            // A manual check brings the deferred version back in a new dialog.
            checkNow(activity);
            AlertDialog second = offer(activity);
            assertNotSame(first, second);
            assertRefused(activity, second);
            // The APK was served with 200, so the refusal came after the download, not before it.
            host.awaitLine("GET /" + REPOSITORY + "releases/" + TAG + "/tornedex-14.apk 200");
        }
    }

    @Test
    public void wrongSha256FailsTheDownload() throws Exception {
        try (StandInServer host = releaseHost(releaseFolder(false))) {
            MainActivity activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
            settle(activity);
            assertRefused(activity, offer(activity));
        }
    }

    @Test
    public void recordingWalkBlocksTheCheck() throws Exception {
        // The recording is saved through the store before launch, so the app reads it from the
        // same preferences file.
        new WalkRecorderStore(RuntimeEnvironment.getApplication())
                .save(new JSONObject().put("user_id", "user-1").put("state", "recording"));
        MainActivity activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        checkNow(activity);
        assertEquals(activity.getString(R.string.update_check_blocked_walk), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingVerifiedApkIsHandedToTheInstaller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stages a file at the cache path and records it as pending version 14, as if a verified
        // download had finished.
        File apk = new File(context.getCacheDir(), "updates/tornedex-update-14.apk");
        apk.getParentFile().mkdirs();
        Files.writeString(apk.toPath(), "verified");
        SharedPreferences preferences = context.getSharedPreferences("tornedex_direct_updates_v1", Context.MODE_PRIVATE);
        preferences.edit().putString("pending_apk", apk.getAbsolutePath()).putLong("pending_version", 14).commit();
        // Lets the shadow package manager report that this app may request package installs.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);

        ActivityController<MainActivity> controller = AppHarness.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        // Launch alone hands the pending APK to the installer as an ACTION_VIEW intent with a file
        // provider content URI and the APK MIME type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://app.tornedex.mobile.fileprovider/updates/tornedex-update-14.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // The user cancels the installer and comes back: it is not opened again.
        controller.pause().resume();
        // null here means resuming did not start a second installer intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
