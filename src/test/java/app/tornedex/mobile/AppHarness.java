package app.tornedex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the host does and plays the page's part on its bridge. */
final class AppHarness {
    private static final AtomicInteger CALLBACKS = new AtomicInteger();

    private AppHarness() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        // The host's WebView, as a device reports it to Capacitor's version check.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Posts a plugin call as the page does; answers its callback id. */
    static String post(MainActivity activity, String pluginId, String method, JSONObject options)
            throws Exception {
        String callbackId = "test-" + CALLBACKS.incrementAndGet();
        MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options)
                .toString());
        return callbackId;
    }

    /** Waits for Capacitor's answer to a call, the message passed to window.Capacitor.fromNative. */
    static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix) && script.contains("\"" + callbackId + "\"")) {
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    static JSONObject call(MainActivity activity, String pluginId, String method, JSONObject options)
            throws Exception {
        return answer(activity, post(activity, pluginId, method, options));
    }

    /** The data of an answer that must be a success. */
    static JSONObject data(JSONObject answer) throws Exception {
        if (!answer.getBoolean("success")) throw new AssertionError(answer.toString());
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /** The data of a call that must resolve. */
    static JSONObject resolved(MainActivity activity, String pluginId, String method, JSONObject options)
            throws Exception {
        return data(call(activity, pluginId, method, options));
    }

    /** The error message of a call that must reject. */
    static String rejected(MainActivity activity, String pluginId, String method, JSONObject options)
            throws Exception {
        JSONObject answer = call(activity, pluginId, method, options);
        if (answer.getBoolean("success")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("error").getString("message");
    }
}
