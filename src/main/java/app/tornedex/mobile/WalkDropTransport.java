/*
 * Builds the JSON request bodies for the walk drop server function and posts them over HTTPS.
 * validCredentials gates both the caller and invoke. checkpointRequest turns a stored recording
 * into a batch of path points starting at its saved checkpoint sequence, and
 * acknowledgementRequest turns pending find ids into one acknowledgement. recoveredSequence
 * decides how many local points count as accepted when the server reports cursor recovery, and
 * invoke returns the response envelope's data object or throws the server's error code.
 */
package app.tornedex.mobile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

final class WalkDropTransport {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /**
     * Returns false instead of throwing on any bad input: a missing server_url reads as an empty
     * string with no scheme, and a malformed URL makes URI.create throw, which the catch turns
     * into false. Non-https schemes, a URI with no host, or an empty app_id or access_token also
     * fail.
     */
    static boolean validCredentials(JSONObject credentials) {
        if (credentials == null) {
            return false;
        }
        String serverUrl = credentials.optString("server_url");
        try {
            URI uri = URI.create(serverUrl);
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && !credentials.optString("app_id").isEmpty()
                && !credentials.optString("access_token").isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    static JSONObject checkpointRequest(JSONObject recording) throws Exception {
        JSONArray allPoints = recording.optJSONArray("path_points");
        int pointCount = allPoints == null ? 0 : allPoints.length();
        int nativeSequence = recording.optInt("native_checkpoint_sequence", 0);
        // Clamps the saved sequence into 0..pointCount, so a stale or negative value cannot index
        // outside the array.
        int fromSequence = Math.max(0, Math.min(pointCount, nativeSequence));
        JSONArray points = new JSONArray();
        // Starts one point before from_sequence, so the last point the server already holds is
        // sent again with the new ones. Example: 25 stored points and a saved sequence of 10 give
        // from_sequence 10, indexes 9 through 24 (16 points) and checkpoint_sequence 25. A missing
        // path_points array yields an empty batch.
        for (int index = fromSequence > 0 ? fromSequence - 1 : 0; index < pointCount; index += 1) {
            points.put(allPoints.get(index));
        }
        return new JSONObject()
            .put("action", "walk_drop_checkpoint")
            .put("request_id", recording.optString("client_recording_id") + ":" + pointCount)
            .put("payload", new JSONObject()
                .put("client_recording_id", recording.optString("client_recording_id"))
                .put(
                    "dog_ids",
                    recording.optJSONArray("dog_ids") == null ? new JSONArray() : recording.optJSONArray("dog_ids")
                )
                .put("started_at", recording.optString("started_at"))
                .put("from_sequence", fromSequence)
                .put("checkpoint_sequence", pointCount)
                .put("path_points", points));
    }

    /**
     * Returns null when nothing is pending, which the caller reads as no acknowledgement to send.
     * Sorting makes the same set of ids give the same request_id whatever order they were stored
     * in.
     */
    static JSONObject acknowledgementRequest(JSONObject recording) throws Exception {
        JSONArray stored = recording.optJSONArray("pending_live_find_ack_ids");
        if (stored == null || stored.length() == 0) {
            return null;
        }
        JSONArray ids = new JSONArray();
        ArrayList<String> sorted = new ArrayList<>();
        for (int index = 0; index < stored.length(); index += 1) {
            sorted.add(stored.optString(index));
        }
        Collections.sort(sorted);
        for (String id : sorted) {
            if (!id.isEmpty()) {
                ids.put(id);
            }
        }
        return new JSONObject()
            .put("action", "walk_drop_acknowledge")
            .put("request_id", "ack:" + recording.optString("client_recording_id") + ":" + String.join(",", sorted))
            .put("payload", new JSONObject()
                .put("client_recording_id", recording.optString("client_recording_id"))
                .put("reservation_ids", ids));
    }

    /**
     * Trusts the server's cursor only when the point it names matches local index sequence − 1 by
     * timestamp, latitude and longitude; a cursor with sequence 12 must equal local index 11, and
     * then 12 is returned. With no match, no cursor or a negative sequence, the submitted sequence
     * is clamped into 0..local point count.
     */
    static int recoveredSequence(JSONArray localPoints, JSONObject cursor, int submittedSequence) {
        if (localPoints == null) {
            return 0;
        }
        JSONObject point = cursor == null ? null : cursor.optJSONObject("point");
        int sequence = cursor == null ? -1 : cursor.optInt("sequence", -1);
        if (point != null && sequence >= 0) {
            for (int index = 0; index < localPoints.length(); index += 1) {
                JSONObject local = localPoints.optJSONObject(index);
                if (
                    local != null
                        && local.optString("timestamp").equals(point.optString("timestamp"))
                        && Double.compare(local.optDouble("latitude"), point.optDouble("latitude")) == 0
                        && Double.compare(local.optDouble("longitude"), point.optDouble("longitude")) == 0
                        && index + 1 == sequence
                ) {
                    return sequence;
                }
            }
        }
        return Math.max(0, Math.min(localPoints.length(), submittedSequence));
    }

    JSONObject invoke(JSONObject credentials, JSONObject body) throws Exception {
        if (!validCredentials(credentials)) {
            throw new IllegalArgumentException("WALK_TRANSPORT_CREDENTIALS_INVALID");
        }
        // Strips every trailing slash so the path join never yields a double slash.
        String origin = credentials.getString("server_url").replaceAll("/+$", "");
        String appId = credentials.getString("app_id");

        HttpURLConnection connection = (HttpURLConnection)
            URI.create(origin + "/api/apps/" + appId + "/functions/socialDiscovery").toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-App-Id", appId);
        connection.setRequestProperty("Authorization", "Bearer " + credentials.getString("access_token"));
        String functionsVersion = credentials.optString("functions_version");
        if (!functionsVersion.isEmpty()) {
            connection.setRequestProperty("Base44-Functions-Version", functionsVersion);
        }
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Reads the success stream for 2xx statuses and the error stream otherwise; a null
            // error stream reads as empty.
            String text = read(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject envelope = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // Any non-2xx status, or an envelope whose ok is not true, throws with error.code or
            // HTTP_ plus the status; an empty 200 body therefore throws HTTP_200. A body that is
            // not JSON makes the JSONObject constructor throw instead.
            if (status < 200 || status >= 300 || !envelope.optBoolean("ok")) {
                String code = envelope.optJSONObject("error") == null
                    ? "HTTP_" + status
                    : envelope.optJSONObject("error").optString("code", "HTTP_" + status);
                throw new IllegalStateException(code);
            }
            JSONObject data = envelope.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Concatenates lines without separators, so the result is the body with its line breaks
     * removed.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }
}
