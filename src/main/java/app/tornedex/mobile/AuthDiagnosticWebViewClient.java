/*
 * Extends the Capacitor bridge's WebView client so that each navigation step is logged in
 * AuthDiagnosticStore and two callbacks from the owner are told about it. Main-frame requests that
 * NativeAuthRedirect.isGoogleLoginRequest accepts go to an external browser, carrying a handoff
 * from NativeAuthHandoffStore. All other requests go through the bridge's own routing. The started
 * callback runs when a page begins loading. The settled callback runs when a load finishes or ends
 * in a main-frame error, an SSL error or loss of the render process.
 */
package app.tornedex.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

final class AuthDiagnosticWebViewClient extends BridgeWebViewClient {
    private final Runnable navigationStarted;
    private final Runnable navigationSettled;

    AuthDiagnosticWebViewClient(Bridge bridge, Runnable navigationStarted, Runnable navigationSettled) {
        super(bridge);
        this.navigationStarted = navigationStarted;
        this.navigationSettled = navigationSettled;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Only top-level navigations are diverted. A matching URL loaded in an iframe or as a
        // subresource falls through to the bridge below.
        if (request.isForMainFrame() && NativeAuthRedirect.isGoogleLoginRequest(url)) {
            // The handoff is begun first and its result is passed to the builder, so a handoff
            // record exists before any browser opens.
            String externalUrl = NativeAuthRedirect.buildExternalLoginUrl(
                url,
                NativeAuthHandoffStore.begin(view.getContext())
            );
            // A null URL means the handoff could not be turned into a browser URL. The handoff
            // just begun is cleared so that no stale record is left waiting.
            if (externalUrl == null) {
                NativeAuthHandoffStore.clear(view.getContext());
                AuthDiagnosticStore.record(
                    view.getContext(),
                    "navigation_exception",
                    url,
                    "handoff_build_failed",
                    null
                );
                // Returning true still cancels the WebView load, so the login page never opens
                // inside the app, even when the handoff fails.
                return true;
            }
            try {
                // This throws ActivityNotFoundException when no app can open the URL. The success
                // entry is recorded only after the launch returns.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl)));
                AuthDiagnosticStore.record(
                    view.getContext(), "navigation_request", url, "external_browser", "native_google_handoff");
            } catch (ActivityNotFoundException exception) {
                NativeAuthHandoffStore.clear(view.getContext());
                AuthDiagnosticStore.record(
                    view.getContext(),
                    "navigation_exception",
                    url,
                    "external_browser_unavailable",
                    exception.getClass().getSimpleName()
                );
            }
            // Every diverted request stops the WebView load, whether or not a browser opened.
            return true;
        }

        boolean handled;
        try {
            // A true result from the bridge is logged as external_intent, meaning the bridge
            // routed the URL away from the WebView.
            handled = super.shouldOverrideUrlLoading(view, request);
        } catch (RuntimeException exception) {
            AuthDiagnosticStore.record(
                view.getContext(),
                "navigation_exception",
                request.getUrl().toString(),
                "thrown",
                exception.getClass().getSimpleName()
            );
            // The exception is logged and then rethrown unchanged, so the bridge's own failure
            // behaviour is kept.
            throw exception;
        }
        AuthDiagnosticStore.record(
            view.getContext(),
            "navigation_request",
            request.getUrl().toString(),
            handled ? "external_intent" : "webview",
            request.isForMainFrame() ? "main_frame" : "subresource"
        );
        return handled;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AuthDiagnosticStore.record(view.getContext(), "page_started", url, "webview", null);
        // Started runs before the bridge's handler, and settled (in onPageFinished) runs after it,
        // so the owner's window brackets the bridge's page handling.
        navigationStarted.run();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AuthDiagnosticStore.record(view.getContext(), "page_finished", url, "webview", null);
        super.onPageFinished(view, url);
        navigationSettled.run();
    }

    @Override
    public void onReceivedError(
        WebView view,
        WebResourceRequest request,
        WebResourceError error
    ) {
        AuthDiagnosticStore.record(
            view.getContext(),
            "webview_error",
            request.getUrl().toString(),
            request.isForMainFrame() ? "main_frame" : "subresource",
            "code=" + error.getErrorCode()
                + ";description=" + error.getDescription()
        );
        super.onReceivedError(view, request, error);
        // Only main-frame failures settle the navigation. A failed image or script leaves the page
        // load in progress.
        if (request.isForMainFrame()) {
            navigationSettled.run();
        }
    }

    @Override
    public void onReceivedHttpError(
        WebView view,
        WebResourceRequest request,
        WebResourceResponse errorResponse
    ) {
        if (request.isForMainFrame()) {
            AuthDiagnosticStore.record(
                view.getContext(),
                "http_error",
                request.getUrl().toString(),
                "main_frame",
                "status=" + errorResponse.getStatusCode()
                    + ";reason=" + errorResponse.getReasonPhrase()
            );
        }
        super.onReceivedHttpError(view, request, errorResponse);
        if (request.isForMainFrame()) {
            navigationSettled.run();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        AuthDiagnosticStore.record(
            view.getContext(),
            "ssl_error",
            error.getUrl(),
            "cancelled_by_default",
            "primary_error=" + error.getPrimaryError()
        );
        super.onReceivedSslError(view, handler, error);
        // The error is logged as cancelled_by_default, and the navigation is treated as settled
        // once the bridge's handler returns.
        navigationSettled.run();
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        AuthDiagnosticStore.record(
            view.getContext(),
            "render_process_gone",
            view.getUrl(),
            detail.didCrash() ? "crashed" : "killed",
            "priority=" + detail.rendererPriorityAtExit()
        );
        // Settled runs before the bridge handles the loss, and the bridge's return value is passed
        // back to the WebView unchanged.
        navigationSettled.run();
        return super.onRenderProcessGone(view, detail);
    }
}
