/*
 * Turns the web app's login URL into a browser handoff URL and validates the custom-scheme
 * callback against the stored nonce and its age. It then builds the URL that resumes the WebView
 * with the new token. Every return destination passes through safeRelativePath and falls back to
 * "/Home", so the resume URL always stays on REMOTE_ORIGIN. Query parsing keeps only the first
 * value of a repeated key.
 */
package app.tornedex.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds the opaque handoff sent to the user's system browser and verifies the
 * one-time app callback. Generic local return destinations are limited to the
 * remote origin.
 */
final class NativeAuthRedirect {

    static final String REMOTE_ORIGIN = "https://portal.example";
    static final String HTTPS_HANDOFF_START = "/native-auth/start";
    static final String CALLBACK_SCHEME = "app.tornedex.mobile";
    /**
     * Fifteen minutes, which is 900,000 ms.
     */
    static final long MAX_HANDOFF_AGE_MS = 15 * 60 * 1000L;

    /**
     * These keys are removed from the return target before the fresh token is added, so stale
     * tokens or bootstrap values in return_to never carry over.
     */
    private static final Set<String> BOOTSTRAP_PARAMS = Set.of(
            "access_token",
            "clear_access_token",
            "app_id",
            "app_base_url",
            "server_url",
            "functions_version",
            "from_url"
    );

    private NativeAuthRedirect() { }

    static final class AuthResult {
        final String accessToken;
        final String returnTo;
        final boolean isNewUser;

        AuthResult(String accessToken, String returnTo, boolean isNewUser) {
            this.accessToken = accessToken;
            this.returnTo = returnTo;
            this.isNewUser = isNewUser;
        }
    }

    /**
     * Matches only https URLs on portal.example with this exact path and a non-blank app_id; any
     * parse failure yields false.
     */
    static boolean isGoogleLoginRequest(String rawUrl) {
        try {
            URI uri = new URI(rawUrl);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "portal.example".equalsIgnoreCase(uri.getHost())
                    && "/api/apps/auth/login".equals(uri.getPath())
                    && nonEmpty(query(uri).get("app_id"));
        } catch (RuntimeException | URISyntaxException ignored) {
            return false;
        }
    }

    static String buildExternalLoginUrl(String rawLoginUrl, String nonce) {
        if (!isGoogleLoginRequest(rawLoginUrl) || !nonEmpty(nonce)) return null;
        try {
            URI login = new URI(rawLoginUrl);
            Map<String, String> query = query(login);
            String returnTo = safeReturnPath(query.get("from_url"));

            return REMOTE_ORIGIN
                    + HTTPS_HANDOFF_START
                    + "#app_id=" + encode(query.get("app_id"))
                    + "&nonce=" + encode(nonce)
                    + "&return_to=" + encode(returnTo);
        } catch (RuntimeException | URISyntaxException ignored) {
            return null;
        }
    }

    static AuthResult parseCallback(
            String rawCallbackUrl,
            String expectedNonce,
            long createdAtMs,
            long nowMs
    ) {
        // Missing start times (0) are rejected, and so is a clock that went backwards. An age of
        // exactly 900,000 ms still passes, while 900,001 ms fails.
        if (!nonEmpty(rawCallbackUrl)
                || !nonEmpty(expectedNonce)
                || createdAtMs <= 0
                || nowMs < createdAtMs
                || nowMs - createdAtMs > MAX_HANDOFF_AGE_MS) {
            return null;
        }

        try {
            URI callback = new URI(rawCallbackUrl);
            if (!CALLBACK_SCHEME.equalsIgnoreCase(callback.getScheme())
                    || !"auth".equalsIgnoreCase(callback.getHost())
                    || !"/callback".equals(callback.getPath())) {
                return null;
            }

            Map<String, String> query = query(callback);
            // The nonce must match exactly; if the parameter is repeated, only its first value
            // counts.
            if (!expectedNonce.equals(query.get("nonce"))) return null;

            String accessToken = query.get("access_token");
            if (!nonEmpty(accessToken)) return null;

            return new AuthResult(
                    accessToken,
                    safeRelativePath(query.get("return_to")),
                    "true".equalsIgnoreCase(query.get("is_new_user"))
            );
        } catch (RuntimeException | URISyntaxException ignored) {
            return null;
        }
    }

    static String buildWebResumeUrl(AuthResult result) {
        String returnTo = safeRelativePath(result.returnTo);
        try {
            URI target = new URI(REMOTE_ORIGIN + returnTo);
            Map<String, String> query = query(target);
            for (String parameter : BOOTSTRAP_PARAMS) {
                query.remove(parameter);
            }
            query.put("access_token", result.accessToken);
            if (result.isNewUser) query.put("is_new_user", "true");

            StringBuilder url = new StringBuilder(REMOTE_ORIGIN)
                    .append(nonEmpty(target.getRawPath()) ? target.getRawPath() : "/");
            if (!query.isEmpty()) {
                url.append('?');
                boolean first = true;
                for (Map.Entry<String, String> parameter : query.entrySet()) {
                    if (!first) url.append('&');
                    first = false;
                    url.append(encode(parameter.getKey()))
                            .append('=')
                            .append(encode(parameter.getValue()));
                }
            }
            if (nonEmpty(target.getRawFragment())) {
                url.append('#').append(target.getRawFragment());
            }
            return url.toString();
        } catch (URISyntaxException ignored) {
            // If the return path cannot be parsed as a URI, the user lands on /Home with only the
            // token.
            return REMOTE_ORIGIN
                    + "/Home?access_token="
                    + encode(result.accessToken);
        }
    }

    /**
     * A from_url that is not https on portal.example collapses to /Home. Otherwise its path, query
     * and fragment are kept and rechecked as a relative path.
     */
    private static String safeReturnPath(String returnTo) {
        if (!nonEmpty(returnTo)) return "/Home";
        try {
            URI uri = new URI(returnTo);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"portal.example".equalsIgnoreCase(uri.getHost())) {
                return "/Home";
            }

            StringBuilder path = new StringBuilder(
                    nonEmpty(uri.getRawPath()) ? uri.getRawPath() : "/Home");
            if (nonEmpty(uri.getRawQuery())) {
                path.append('?').append(uri.getRawQuery());
            }
            if (nonEmpty(uri.getRawFragment())) {
                path.append('#').append(uri.getRawFragment());
            }
            return safeRelativePath(path.toString());
        } catch (URISyntaxException ignored) {
            return "/Home";
        }
    }

    /**
     * Rejecting "//", backslashes and control characters keeps the value from being read as a
     * different host when appended to REMOTE_ORIGIN.
     */
    private static String safeRelativePath(String value) {
        if (!nonEmpty(value)
                || !value.startsWith("/")
                || value.startsWith("//")
                || value.contains("\\")
                || value.chars().anyMatch(character -> character < 0x20 || character == 0x7f)) {
            return "/Home";
        }
        return value;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new LinkedHashMap<>();
        String rawQuery = uri.getRawQuery();
        if (!nonEmpty(rawQuery)) return values;
        // A pair without '=' gets an empty value; putIfAbsent keeps the first occurrence of each
        // key.
        for (String pair : rawQuery.split("&")) {
            int separator = pair.indexOf('=');
            String key = decode(separator >= 0 ? pair.substring(0, separator) : pair);
            String value = decode(separator >= 0 ? pair.substring(separator + 1) : "");
            values.putIfAbsent(key, value);
        }
        return values;
    }

    private static String encode(String value) {
        // URLEncoder turns spaces into '+' and encodes '/' and '?', and null encodes as an empty
        // string.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static boolean nonEmpty(String value) {
        return value != null && !value.isBlank();
    }
}
