/*
 * Drives the real activity's swipe layout with touch events and checks that a pull reloads the
 * WebView only when the page's JavaScript bridge reported the gesture as safe for the current page
 * session. Each finished page injects the bundled safety script followed by a startSession call
 * with a new id, which finishPage extracts. Reports carry that id, and one from an earlier session
 * must be ignored. pull sends the down event, the report, the moves and the up, then ends the
 * spinner's animation by hand and runs the main looper so the refresh callback can fire.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshJobTest {
    private WebView webView;
    private ShadowWebView shadow;
    private SwipeRefreshLayout layout;
    private PullToRefreshSafetyBridge page;

    @Before
    public void launch() {
        MainActivity activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        webView = AppHarness.webView(activity);
        shadow = shadowOf(webView);
        // The WebView sits directly inside the swipe layout.
        layout = (SwipeRefreshLayout) webView.getParent();
        // The bridge object the page's script would call, fetched by its registered interface
        // name.
        page = (PullToRefreshSafetyBridge) shadow.getJavascriptInterface(PullToRefreshSafetyBridge.JAVASCRIPT_INTERFACE);
    }

    /** Lets the WebView client report a finished page; answers the session it injected. */
    private String finishPage() throws Exception {
        webView.getWebViewClient().onPageFinished(webView, "https://portal.example/Home");
        String injected = shadow.getLastEvaluatedJavascript();
        String script;
        try (java.io.InputStream asset = webView.getContext().getAssets().open("tornedex-pull-to-refresh-safety.js")) {
            script = new String(asset.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The evaluated script must be the asset text unchanged, followed by the session call.
        assertTrue(injected.startsWith(script));
        // Anchored at the end, so the id is taken from the last statement, and only hex digits and
        // dashes match.
        Matcher session = Pattern.compile("startSession\\(\"([0-9a-f-]+)\"\\);$").matcher(injected);
        assertTrue(injected, session.find());
        return session.group(1);
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event at x = 100 with no meta state; down time and event time are equal.
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger pulls down the page; the page reports the gesture right after it touches. */
    private void pull(String session, boolean safe) throws Exception {
        touch(MotionEvent.ACTION_DOWN, 10);
        // The report arrives after the down event and before any move, as the page would send it.
        page.reportGesture(session, safe);
        // Thirty moves from y = 20 to y = 600, a drag of 590 pixels from the touch at 10.
        for (int y = 20; y <= 600; y += 20) touch(MotionEvent.ACTION_MOVE, y);
        touch(MotionEvent.ACTION_UP, 600);
        // The host draws no frames, so the spinner's animation is ended as a frame would end it.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // The spinner is whichever of the first two children is not the WebView.
        View spinner = layout.getChildAt(0) == webView ? layout.getChildAt(1) : layout.getChildAt(0);
        animationEnd.invoke(spinner);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullReportedSafeReloadsThePage() throws Exception {
        pull(finishPage(), true);
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void unsafeOrStaleReportsDoNotReload() throws Exception {
        String session = finishPage();
        pull(session, false);
        // Saved before the second finishPage starts a new session, so its true report is stale.
        String stale = session;
        finishPage();
        pull(stale, true);
        assertEquals(0, shadow.getReloadInvocations());
        // Neither report reloaded, and the spinner was stopped rather than left running.
        assertFalse(layout.isRefreshing());
    }
}
