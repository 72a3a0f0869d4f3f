/*
 * One Robolectric test of what MainActivity sets up at launch: four plugins on the Capacitor
 * bridge, a first URL on the remote origin, the default push channel, a WebView inside a
 * SwipeRefreshLayout, three JavaScript interfaces and the auth diagnostic WebView client. Each
 * check prints what it found, so the test output records the launch state.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {
    @Test
    public void launchBuildsTheBridgeAndWiresTheNativeHelpers() {
        MainActivity activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        ShadowWebView shadow = shadowOf(webView);

        for (String plugin : new String[] {"TornedexWalkRecorder", "TornedexFieldNoteRecorder",
                "TornedexAuthDiagnostics", "TornedexNotificationSettings"}) {
            // getPlugin returns null for a name that was not registered, which fails with the
            // plugin's name.
            assertNotNull(plugin, bridge.getPlugin(plugin));
            System.out.println("plugin registered: " + plugin);
        }
        System.out.println("WebView loaded: " + shadow.getLastLoadedUrl());
        // Only the origin is fixed; any path after it passes.
        assertTrue(shadow.getLastLoadedUrl().startsWith(NativeAuthRedirect.REMOTE_ORIGIN));

        String channelId = activity.getString(R.string.push_default_channel_id);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The channel id comes from a string resource; a null channel means launch did not create
        // it.
        assertNotNull(notifications.getNotificationChannel(channelId));
        System.out.println("notification channel: " + channelId);

        // The WebView's direct parent must be the refresh layout, not any wrapper further up.
        assertTrue(webView.getParent() instanceof SwipeRefreshLayout);
        System.out.println("WebView parent: " + webView.getParent().getClass().getName());
        for (String name : new String[] {"TornedexUpdates", PullToRefreshSafetyBridge.JAVASCRIPT_INTERFACE, "androidBridge"}) {
            assertNotNull(name, shadow.getJavascriptInterface(name));
            System.out.println("JavaScript interface: " + name);
        }
        // Exact class equality, so even a subclass of the client fails.
        assertEquals(AuthDiagnosticWebViewClient.class, webView.getWebViewClient().getClass());
        System.out.println("WebView client: " + webView.getWebViewClient().getClass().getName());
    }
}
