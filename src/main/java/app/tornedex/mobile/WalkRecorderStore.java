/*
 * Keeps one active walk recording and a queue of discard tombstones as JSON text under two keys of
 * a single private preferences file. Every method except close() is synchronized on the store, so
 * within one instance the read, change and rewrite of the tombstone array cannot interleave.
 * Writes use commit(), so each change is stored before the method returns. The discards() helper
 * feeds all three tombstone methods: tombstones are selected per user by "user_id" and removed by
 * the pair of "user_id" and "client_recording_id".
 */
package app.tornedex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the one active walk as JSON in private preferences, beside the queue of discard
 * tombstones, which outlives clear(). Unparseable data reads as null or as an empty queue.
 */
final class WalkRecorderStore implements AutoCloseable {
  private static final String PREFERENCES = "tornedex_walk_recorder";
  private static final String ACTIVE = "active_recording";
  private static final String DISCARDS = "discard_tombstones";
  private final SharedPreferences preferences;

  WalkRecorderStore(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  synchronized JSONObject load() {
    String raw = preferences.getString(ACTIVE, null);
    // An empty stored string counts as no recording, the same as an absent key, and never reaches
    // the JSON parser.
    if (raw == null || raw.isEmpty()) return null;
    try {
      return new JSONObject(raw);
    } catch (Exception error) {
      return null;
    }
  }

  synchronized void save(JSONObject recording) {
    // commit() writes before returning, as in FieldNoteRecorderStore.
    preferences.edit().putString(ACTIVE, recording.toString()).commit();
  }

  synchronized void clear() {
    preferences.edit().remove(ACTIVE).commit();
  }

  synchronized void queueDiscard(JSONObject tombstone) {
    // Appends to a fresh read of the stored array, so a duplicate tombstone is kept twice; if the
    // stored text is unreadable, the rewritten queue holds only the new tombstone.
    preferences.edit().putString(DISCARDS, discards().put(tombstone).toString()).commit();
  }

  synchronized JSONArray listDiscards(String userId) {
    JSONArray all = discards();
    JSONArray owned = new JSONArray();
    for (int index = 0; index < all.length(); index++) {
      JSONObject tombstone = all.optJSONObject(index);
      // optString gives "" for a missing "user_id", so such entries match only an empty userId;
      // non-object entries are skipped, and a null userId throws.
      if (tombstone != null && userId.equals(tombstone.optString("user_id"))) owned.put(tombstone);
    }
    return owned;
  }

  /**
   * Drops every entry that matches both ids, duplicates included, and also drops non-object
   * entries; the array is rewritten even when nothing matched.
   */
  synchronized void removeDiscard(String userId, String clientRecordingId) {
    JSONArray all = discards();
    JSONArray remaining = new JSONArray();
    for (int index = 0; index < all.length(); index++) {
      JSONObject tombstone = all.optJSONObject(index);
      if (tombstone == null) continue;
      if (!userId.equals(tombstone.optString("user_id"))
        || !clientRecordingId.equals(tombstone.optString("client_recording_id"))) {
        remaining.put(tombstone);
      }
    }
    preferences.edit().putString(DISCARDS, remaining.toString()).commit();
  }

  private JSONArray discards() {
    try {
      // The "[]" default makes an absent key an empty array without reaching the catch.
      return new JSONArray(preferences.getString(DISCARDS, "[]"));
    } catch (Exception error) {
      return new JSONArray();
    }
  }

  // Preferences hold no handle, so there is nothing to release.
  @Override
  public void close() {}
}
