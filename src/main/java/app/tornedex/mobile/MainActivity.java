/*
 * Hosts the Capacitor bridge and wires native helpers into its WebView. The app's plugins are
 * registered first, then the WebView is handed to an update manager, a pull-to-refresh controller,
 * and a diagnostic WebViewClient that reports when navigation starts and settles. Intents
 * delivered at launch and through onNewIntent can carry the native auth callback. An accepted
 * callback becomes a resume URL loaded in the WebView, while a rejected one is only recorded. The
 * lifecycle methods forward resume and destroy to the helpers.
 */
package app.tornedex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private TornedexPullToRefreshController pullToRefreshController;
    private TornedexUpdateManager updateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because the bridge, which loads registered
        // plugins, is built inside it.
        registerPlugin(TornedexWalkRecorderPlugin.class);
        registerPlugin(TornedexFieldNoteRecorderPlugin.class);
        registerPlugin(TornedexAuthDiagnosticsPlugin.class);
        registerPlugin(TornedexNotificationSettingsPlugin.class);
        super.onCreate(savedInstanceState);

        TornedexNotificationChannel.ensure(this);
        updateManager = new TornedexUpdateManager(this);
        // Without a bridge no helper is attached to a WebView, and handleNativeAuthCallback also
        // returns early.
        if (getBridge() != null) {
            WebView webView = getBridge().getWebView();
            updateManager.attach(webView);
            pullToRefreshController = TornedexPullToRefreshController.attach(this, webView);

            // attach can return null, so the start callback falls back to a no-op; the settle
            // callback re-checks the field each time it runs.
            Runnable onNavigationStarted = pullToRefreshController == null
                    ? () -> { }
                    : pullToRefreshController::onNavigationStarted;
            Runnable onNavigationSettled = () -> {
                if (pullToRefreshController != null) {
                    pullToRefreshController.onNavigationSettled();
                }
            };
            getBridge().setWebViewClient(new AuthDiagnosticWebViewClient(
                    getBridge(),
                    onNavigationStarted,
                    onNavigationSettled
            ));
        }
        // The launch intent is checked too, so a callback that cold-starts the activity is still
        // processed.
        handleNativeAuthCallback(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updateManager != null) {
            updateManager.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Helpers are closed before super.onDestroy tears down the bridge and its WebView.
        if (pullToRefreshController != null) {
            pullToRefreshController.close();
        }
        if (updateManager != null) {
            updateManager.close();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent rather than the launch one.
        setIntent(intent);
        handleNativeAuthCallback(intent);
    }

    private void handleNativeAuthCallback(Intent intent) {
        if (intent == null || intent.getData() == null || getBridge() == null) return;

        String callbackUrl = intent.getData().toString();
        NativeAuthRedirect.AuthResult result =
                NativeAuthHandoffStore.consume(this, callbackUrl);
        // The data is cleared whether or not the callback was accepted, so the same intent is
        // never processed twice.
        intent.setData(null);

        // A null result covers a wrong or missing nonce, an expired attempt, and a malformed URL;
        // the WebView is left untouched.
        if (result == null) {
            AuthDiagnosticStore.record(
                    this,
                    "callback_rejected",
                    callbackUrl,
                    "rejected",
                    null
            );
            return;
        }

        String resumeUrl = NativeAuthRedirect.buildWebResumeUrl(result);
        AuthDiagnosticStore.record(
                this,
                "callback_accepted",
                callbackUrl,
                "webview_resume",
                null
        );
        // Posting queues loadUrl on the WebView's thread behind any work already pending there.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(resumeUrl));
    }
}
