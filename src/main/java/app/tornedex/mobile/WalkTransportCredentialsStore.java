/*
 * Keeps one JSON credentials object as text under a single key of its own private preferences
 * file, separate from the walk recorder's file. load, save and clear are synchronized on the
 * instance, and writes use commit(), so a change is stored before the method returns. An absent or
 * empty value reads as null, just as unparseable text does.
 */
package app.tornedex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Holds the walk-drop transport credentials (server_url, app_id, access_token,
 * functions_version) as JSON in private preferences. Unparseable data reads as null.
 */
final class WalkTransportCredentialsStore {
  private static final String PREFERENCES = "tornedex_walk_transport";
  private static final String CREDENTIALS = "credentials";
  private final SharedPreferences preferences;

  WalkTransportCredentialsStore(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  synchronized JSONObject load() {
    String raw = preferences.getString(CREDENTIALS, null);
    if (raw == null || raw.isEmpty()) return null;
    try {
      return new JSONObject(raw);
    } catch (Exception error) {
      return null;
    }
  }

  synchronized void save(JSONObject credentials) {
    preferences.edit().putString(CREDENTIALS, credentials.toString()).commit();
  }

  synchronized void clear() {
    preferences.edit().remove(CREDENTIALS).commit();
  }
}
