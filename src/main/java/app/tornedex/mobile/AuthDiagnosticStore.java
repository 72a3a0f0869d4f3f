/*
 * Keeps one JSON snapshot of the latest authentication attempt in private shared preferences.
 * begin overwrites it with a provider and start time, record appends an event, and snapshotJson
 * returns it as text. Each public method holds the class lock while it reads, edits and commits
 * the whole snapshot, so calls within the process cannot interleave. URLs keep only scheme, host,
 * port, path and sorted query names, and free text has token values and URLs masked before
 * anything is stored or logged.
 */
package app.tornedex.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persists and redacts authentication diagnostics. */
final class AuthDiagnosticStore {
    private static final String TAG = "TornedexAuthDiag";
    private static final String PREFERENCES = "tornedex_auth_diagnostics_v1";
    private static final String SNAPSHOT_KEY = "snapshot";
    private static final int MAX_EVENTS = 80;

    private AuthDiagnosticStore() {}

    /**
     * Replaces any earlier snapshot, dropping its events; the nested record call re-enters the
     * same class lock, which Java allows.
     */
    static synchronized void begin(Context context, String provider) {
        JSONObject snapshot = new JSONObject();
        try {
            snapshot.put("version", 1);
            snapshot.put("provider", safeIdentifier(provider));
            snapshot.put("started_at", System.currentTimeMillis());
            snapshot.put("events", new JSONArray());
        } catch (JSONException error) {
            Log.e(TAG, "Unable to initialize auth diagnostic snapshot", error);
        }
        persist(context, snapshot);
        record(context, "attempt_started", null, null, null);
    }

    static synchronized void record(Context context, String type, String rawUrl,
                                    String outcome, String detail) {
        // A missing or unparseable stored snapshot yields an empty one, so record also works
        // without begin, but then there is no provider or start time.
        JSONObject snapshot = read(context);
        JSONArray events = snapshot.optJSONArray("events");
        if (events == null) events = new JSONArray();
        JSONObject event = new JSONObject();
        try {
            event.put("at", System.currentTimeMillis());
            event.put("type", safeIdentifier(type));
            if (rawUrl != null) event.put("url", sanitizeUrl(rawUrl));
            if (outcome != null) event.put("outcome", safeIdentifier(outcome));
            if (detail != null) event.put("detail", sanitizeText(detail));
            events.put(event);
            while (events.length() > MAX_EVENTS) events.remove(0);
            snapshot.put("events", events);
            snapshot.put("updated_at", System.currentTimeMillis());
        } catch (JSONException error) {
            Log.e(TAG, "Unable to append auth diagnostic event", error);
        }
        persist(context, snapshot);
        Log.i(TAG, event.toString());
    }

    static synchronized String snapshotJson(Context context) {
        return read(context).toString();
    }

    static String sanitizeUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.isBlank()) return "<empty>";
        try {
            URI uri = new URI(rawUrl);
            StringBuilder safe = new StringBuilder();
            if (uri.getScheme() != null) safe.append(uri.getScheme()).append(":");
            if (uri.getHost() != null) {
                safe.append("//").append(uri.getHost());
                if (uri.getPort() != -1) safe.append(":").append(uri.getPort());
            }
            if (uri.getRawPath() != null && !uri.getRawPath().isEmpty()) {
                safe.append(uri.getRawPath());
            }
            Set<String> queryNames = getRawQueryNames(uri.getRawQuery());
            if (!queryNames.isEmpty()) {
                List<String> sorted = new ArrayList<>(queryNames);
                Collections.sort(sorted);
                safe.append("?");
                for (int i = 0; i < sorted.size(); i++) {
                    if (i > 0) safe.append("&");
                    safe.append(sorted.get(i)).append("=<redacted>");
                }
            }
            return safe.length() == 0 ? "<unparseable>" : safe.toString();
        } catch (RuntimeException | URISyntaxException ignored) {
            return "<unparseable>";
        }
    }

    /**
     * Duplicate names collapse in first-seen order, so a=1&b&a=2 gives a and b.
     */
    private static Set<String> getRawQueryNames(String query) {
        Set<String> names = new LinkedHashSet<>();
        if (query == null || query.isEmpty()) return names;
        for (String part : query.split("&")) {
            int equals = part.indexOf('=');
            String name = equals < 0 ? part : part.substring(0, equals);
            names.add(safeIdentifier(name));
        }
        return names;
    }

    private static JSONObject read(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String stored = preferences.getString(SNAPSHOT_KEY, null);
        if (stored == null) return emptySnapshot();
        try {
            return new JSONObject(stored);
        } catch (JSONException ignored) {
            return emptySnapshot();
        }
    }

    private static JSONObject emptySnapshot() {
        JSONObject snapshot = new JSONObject();
        try {
            snapshot.put("version", 1);
            snapshot.put("events", new JSONArray());
        } catch (JSONException error) {
            Log.e(TAG, "Unable to create empty auth diagnostic snapshot", error);
        }
        return snapshot;
    }

    private static void persist(Context context, JSONObject snapshot) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(SNAPSHOT_KEY, snapshot.toString())
            .commit();
    }

    /**
     * Turns each character other than letters, digits, underscore, dot, colon and hyphen into an
     * underscore, then keeps at most 80 characters; auth code! becomes auth_code_.
     */
    private static String safeIdentifier(String value) {
        if (value == null) return "unknown";
        String safe = value.replaceAll("[^A-Za-z0-9_.:-]", "_");
        return safe.substring(0, Math.min(safe.length(), 80));
    }

    /**
     * Masks the value after a listed key, ignoring case, up to the next & or whitespace, so
     * token=abc&x=1 becomes token=<redacted>&x=1. Each http or https URL up to whitespace then
     * becomes <url>, and the result is cut to 240 characters.
     */
    private static String sanitizeText(String value) {
        String safe = value == null ? "" : value;
        safe = safe.replaceAll("(?i)(access_token|session_code|code|id_token|token)=([^&\\s]+)",
            "$1=<redacted>");
        safe = safe.replaceAll("https?://\\S+", "<url>");
        return safe.substring(0, Math.min(safe.length(), 240));
    }
}
