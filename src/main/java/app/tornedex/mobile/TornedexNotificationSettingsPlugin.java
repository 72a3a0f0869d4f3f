/*
 * Opens this app's notification settings screen. The call resolves once the screen is launched, or
 * rejects with NOTIFICATION_SETTINGS_UNAVAILABLE if launching throws.
 */
package app.tornedex.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TornedexNotificationSettings")
public class TornedexNotificationSettingsPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        try {
            getContext().startActivity(buildIntent());
            call.resolve();
        } catch (Exception error) {
            call.reject(
                "Unable to open notification settings",
                "NOTIFICATION_SETTINGS_UNAVAILABLE",
                error
            );
        }
    }

    private Intent buildIntent() {
        String packageName = getContext().getPackageName();
        // Android 8.0 and later have a per-app notification screen chosen by a package extra.
        // Older versions fall back to the app details page, chosen by a package: URI.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", packageName, null));
        // NEW_TASK lets the intent start from the plugin's context even when that context is not
        // an activity.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
