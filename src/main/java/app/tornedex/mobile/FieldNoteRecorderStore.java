/*
 * Keeps at most one field-note descriptor, stored as JSON text under a single key in private
 * SharedPreferences. load returns null when nothing is stored, the text is empty or it fails to
 * parse, so corrupt data looks like no recording. save and clear use commit, which writes before
 * returning.
 */
package app.tornedex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class FieldNoteRecorderStore {
  private static final String PREFERENCES = "tornedex_field_note_recorder";
  private static final String ACTIVE = "active_recording";
  private final SharedPreferences preferences;

  FieldNoteRecorderStore(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  synchronized JSONObject load() {
    String raw = preferences.getString(ACTIVE, null);
    if (raw == null || raw.isEmpty()) return null;
    try {
      return new JSONObject(raw);
    } catch (Exception error) {
      return null;
    }
  }

  synchronized void save(JSONObject descriptor) {
    preferences.edit().putString(ACTIVE, descriptor.toString()).commit();
  }

  synchronized void clear() {
    preferences.edit().remove(ACTIVE).commit();
  }
}
