/*
 * Loads a safety script from the app's assets and injects it on each document-ready, together with
 * a fresh session id. The page reports back through reportGesture, exposed under
 * JAVASCRIPT_INTERFACE. A report reaches the coordinator only when its session equals the current
 * one. navigationStarted and close null the session and reset the coordinator, so reports from an
 * old document are ignored.
 */
package app.tornedex.mobile;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Bridges the page's refresh-safety script into the native gate; reports from
 * a document session that is no longer current are ignored.
 */
final class PullToRefreshSafetyBridge implements AutoCloseable {

    static final String JAVASCRIPT_INTERFACE = "DarklaRefreshSafetyV2";

    private static final String SAFETY_SCRIPT_ASSET =
            "tornedex-pull-to-refresh-safety.js";

    private final WebView webView;
    private final PullToRefreshCoordinator coordinator;
    private final String safetyScript;
    /**
     * This field is volatile because JavascriptInterface methods run on a background thread while
     * the other methods write it.
     */
    private volatile String documentSession;

    PullToRefreshSafetyBridge(
            WebView webView,
            PullToRefreshCoordinator coordinator
    ) {
        this.webView = webView;
        this.coordinator = coordinator;
        // The script is read once; if the asset cannot be read it stays null. Sessions are then
        // still created but nothing is injected, so no gesture is ever reported as allowed.
        this.safetyScript = readSafetyScript(webView);
        webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE);
    }

    void navigationStarted() {
        documentSession = null;
        coordinator.navigationStarted();
    }

    void documentReady() {
        String session = UUID.randomUUID().toString();
        documentSession = session;
        if (safetyScript == null) return;

        // Optional chaining avoids a script error if the global is absent, and JSONObject.quote
        // produces a valid JavaScript string literal.
        String startCall =
                "window.__tornedexAndroidRefreshSafetyV2?.startSession("
                        + JSONObject.quote(session)
                        + ");";
        webView.evaluateJavascript(safetyScript + "\n" + startCall, null);
    }

    @JavascriptInterface
    public void reportGesture(String session, boolean allowed) {
        if (!isCurrentSession(session)) return;
        coordinator.gestureSafetyEvaluated(allowed);
    }

    private boolean isCurrentSession(String session) {
        String current = documentSession;
        return current != null && current.equals(session);
    }

    private static String readSafetyScript(WebView webView) {
        try (InputStream input = webView
                .getContext()
                .getAssets()
                .open(SAFETY_SCRIPT_ASSET);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // The asset is copied in 8 KiB chunks and decoded as UTF-8.
            byte[] chunk = new byte[8192];
            for (int read; (read = input.read(chunk)) != -1; ) {
                output.write(chunk, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void close() {
        // The session is dropped first so any report still in flight is ignored; the gate is then
        // reset before the interface is removed.
        documentSession = null;
        coordinator.navigationStarted();
        webView.removeJavascriptInterface(JAVASCRIPT_INTERFACE);
    }
}
