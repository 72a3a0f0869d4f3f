/*
 * Registers the app's default push notification channel at default importance, taking its id, name
 * and description from string resources. Below Android 8.0, or with no context or
 * NotificationManager, it does nothing. Calling it again re-registers the same channel id.
 */
package app.tornedex.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

final class TornedexNotificationChannel {
    private TornedexNotificationChannel() {}

    static void ensure(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            context.getString(R.string.push_default_channel_id),
            context.getString(R.string.push_default_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(context.getString(R.string.push_default_channel_description));
        manager.createNotificationChannel(channel);
    }
}
