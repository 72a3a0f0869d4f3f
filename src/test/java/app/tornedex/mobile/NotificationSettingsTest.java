/*
 * Checks that the notification-settings plugin's open call, made through the bridge harness,
 * starts Android's per-app notification settings screen for this package.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    @Test
    public void openShowsTheAppsNotificationSettings() throws Exception {
        MainActivity activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Null options, since open takes no arguments.
        AppHarness.resolved(activity, "TornedexNotificationSettings", "open", null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("app.tornedex.mobile", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
