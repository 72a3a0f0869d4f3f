/*
 * A Robolectric test of the TornedexAuthDiagnostics plugin. begin opens an attempt; the WebView
 * client's page callbacks and a direct AuthDiagnosticStore.record add events; getSnapshot must
 * then return them all with no secret value left. Query values become <redacted> while parameter
 * names stay, and a URL quoted inside a detail string becomes <url>.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthDiagnosticsTest {
    @Test
    public void snapshotHoldsTheAttemptsStepsWithRedactedUrls() throws Exception {
        MainActivity activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        JSONObject begun = AppHarness.resolved(activity, "TornedexAuthDiagnostics", "begin",
                new JSONObject().put("provider", "google"));
        assertEquals("google", begun.getString("provider"));
        assertEquals("attempt_started", begun.getJSONArray("events").getJSONObject(0).getString("type"));

        WebView webView = AppHarness.webView(activity);
        String url = "https://portal.example/Home?access_token=secret-1&code=secret-2";
        // Calling the installed client's callbacks directly records page events the way navigation
        // through this client would.
        webView.getWebViewClient().onPageStarted(webView, url, null);
        webView.getWebViewClient().onPageFinished(webView, url);
        AuthDiagnosticStore.record(activity, "navigation_exception", url, "thrown", "token=secret-3 at " + url);

        JSONObject snapshot = AppHarness.resolved(activity, "TornedexAuthDiagnostics", "getSnapshot", null);
        // One check over the whole snapshot text catches any value the per-field checks below
        // miss.
        assertFalse(snapshot.toString().contains("secret"));
        JSONArray events = snapshot.getJSONArray("events");
        // Four events, in order: attempt_started, page_started, page_finished, then the recorded
        // navigation_exception.
        assertEquals(4, events.length());
        assertEquals("page_started", events.getJSONObject(1).getString("type"));
        assertEquals("https://portal.example/Home?access_token=<redacted>&code=<redacted>",
                events.getJSONObject(1).getString("url"));
        assertEquals("page_finished", events.getJSONObject(2).getString("type"));
        assertEquals("token=<redacted> at <url>", events.getJSONObject(3).getString("detail"));
    }
}
