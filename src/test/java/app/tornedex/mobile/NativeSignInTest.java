/*
 * Checks under Robolectric that a main-frame load of the portal's login URL is taken from the
 * WebView and sent to an external browser. The browser link carries a fresh nonce kept in shared
 * preferences. The app-scheme callback carrying that nonce must reload the WebView at the return
 * path with the new access token. The helpers below build the fake request, read the pending
 * nonce, build callback links and read the recorded diagnostics as JSON, which the tests search
 * for quoted event names. A spent or wrong nonce must be rejected, and a missing browser must
 * leave no nonce behind.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NativeSignInTest {
    private static final String LOGIN = "https://portal.example/api/apps/auth/login?app_id=app-1"
            + "&from_url=https%3A%2F%2Fportal.example%2FDogs%3Fsort%3Dname%26access_token%3Dold";

    /**
     * Every field the client could inspect is fixed: a GET in the main frame with a user gesture,
     * not a redirect, with no headers.
     */
    static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the same preferences file and key the handoff store writes, returning null while no
     * sign-in is pending.
     */
    private static String storedNonce() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("tornedex_native_auth_handoff_v1", Context.MODE_PRIVATE)
                .getString("nonce", null);
    }

    /**
     * This return_to adds app_id=app-1 to the original query; the resumed URL asserted later has
     * no app_id and has access_token=old replaced by token-2.
     */
    private static String callback(String nonce) {
        return "app.tornedex.mobile://auth/callback?nonce=" + nonce
                + "&access_token=token-2&return_to=%2FDogs%3Fsort%3Dname%26access_token%3Dold%26app_id%3Dapp-1";
    }

    private static String events() {
        return AuthDiagnosticStore.snapshotJson(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginOpensTheBrowserAndItsCallbackResumesTheWebView() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        WebView webView = AppHarness.webView(activity);
        // True means the client handled the navigation itself, so the WebView does not load the
        // login page.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, mainFrame(LOGIN)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String nonce = storedNonce();
        // The nonce and return_to travel in the fragment after #, not in the query.
        assertEquals("https://portal.example/native-auth/start#app_id=app-1&nonce=" + nonce
                + "&return_to=%2FDogs%3Fsort%3Dname%26access_token%3Dold", browser.getDataString());

        // newIntent hands the callback to the running activity; idling the main looper runs the
        // work it posts before the URL is read.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback(nonce))));
        ShadowLooper.idleMainLooper();
        String resumed = "https://portal.example/Dogs?sort=name&access_token=token-2";
        assertEquals(resumed, shadowOf(webView).getLastLoadedUrl());

        // The nonce is spent, so the same callback again is rejected and the WebView stays.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback(nonce))));
        ShadowLooper.idleMainLooper();
        assertEquals(resumed, shadowOf(webView).getLastLoadedUrl());
        assertTrue(events().contains("\"callback_rejected\""));
    }

    @Test
    public void wrongNonceIsRejectedAndALaunchCallbackIsProcessed() {
        // Storing a nonce before launch lets the second launch below, whose intent is the callback
        // itself, find it pending.
        String nonce = NativeAuthHandoffStore.begin(RuntimeEnvironment.getApplication());
        MainActivity activity = AppHarness.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse(callback("wrong")))).get();
        // With the wrong nonce the WebView just opens the remote origin.
        assertEquals(NativeAuthRedirect.REMOTE_ORIGIN, shadowOf(AppHarness.webView(activity)).getLastLoadedUrl());
        assertTrue(events().contains("\"callback_rejected\""));

        activity = AppHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(callback(nonce)))).get();
        assertEquals("https://portal.example/Dogs?sort=name&access_token=token-2",
                shadowOf(AppHarness.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void withoutABrowserTheHandoffIsDroppedAndRecorded() {
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // browser intent cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = AppHarness.webView(activity);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, mainFrame(LOGIN)));
        assertNull(storedNonce());
        assertTrue(events().contains("\"external_browser_unavailable\""));
    }
}
