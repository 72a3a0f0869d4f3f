/*
 * Plain JUnit tests of NativeAuthRedirect's login handoff and callback parsing and of
 * AuthDiagnosticStore.sanitizeUrl. handoff() builds the external login URL for nonce "n-1" from a
 * login request carrying the given from_url. callback() parses an app-scheme callback against the
 * same nonce, with the attempt started at STARTED and the given now.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeAuthRedirectTest {
    private static final long STARTED = 1_000_000L;

    private static String handoff(String fromUrl) {
        return NativeAuthRedirect.buildExternalLoginUrl(
                "https://portal.example/api/apps/auth/login?app_id=app-1&from_url=" + fromUrl, "n-1");
    }

    private static NativeAuthRedirect.AuthResult callback(String query, long now) {
        return NativeAuthRedirect.parseCallback("app.tornedex.mobile://auth/callback?" + query, "n-1", STARTED, now);
    }

    @Test
    public void onlyTheWebAppsLoginWithAnAppIdIsHandedOff() {
        // Host case is ignored, but the scheme must be https, the host exact and the path exact.
        assertTrue(NativeAuthRedirect.isGoogleLoginRequest("https://PORTAL.example/api/apps/auth/login?app_id=a"));
        assertFalse(NativeAuthRedirect.isGoogleLoginRequest("http://portal.example/api/apps/auth/login?app_id=a"));
        assertFalse(NativeAuthRedirect.isGoogleLoginRequest("https://evil.example/api/apps/auth/login?app_id=a"));
        // "%20" decodes to a space, so a blank app_id is refused.
        assertFalse(NativeAuthRedirect.isGoogleLoginRequest("https://portal.example/api/apps/auth/login?app_id=%20"));
        assertFalse(NativeAuthRedirect.isGoogleLoginRequest("https://portal.example/api/apps/auth/login/x?app_id=a"));
        // A blank nonce gives null rather than a login URL.
        assertNull(NativeAuthRedirect.buildExternalLoginUrl("https://portal.example/api/apps/auth/login?app_id=a", " "));
    }

    @Test
    public void returnPathStaysOnTheRemoteOrigin() {
        // A from_url on the remote origin keeps its path and fragment as return_to; another origin
        // or an empty value falls back to /Home.
        assertTrue(handoff("https%3A%2F%2Fportal.example%2FDogs%23top").endsWith("&return_to=%2FDogs%23top"));
        assertTrue(handoff("https%3A%2F%2Fevil.example%2FDogs").endsWith("&return_to=%2FHome"));
        assertTrue(handoff("").endsWith("&return_to=%2FHome"));
        // "//evil.example" would leave the origin, so the resume URL uses /Home with the token.
        NativeAuthRedirect.AuthResult escaping = callback("nonce=n-1&access_token=t&return_to=%2F%2Fevil.example", STARTED);
        assertEquals("https://portal.example/Home?access_token=t", NativeAuthRedirect.buildWebResumeUrl(escaping));
        // A path starting with "/\" also falls back to /Home.
        NativeAuthRedirect.AuthResult backslash = callback("nonce=n-1&access_token=t&return_to=%2F%5Cevil", STARTED);
        assertEquals("/Home", backslash.returnTo);
        NativeAuthRedirect.AuthResult newUser = callback(
                "nonce=n-1&access_token=t&is_new_user=true&return_to=%2FDogs%3Fserver_url%3Dx%23list", STARTED);
        assertEquals("https://portal.example/Dogs?access_token=t&is_new_user=true#list",
                NativeAuthRedirect.buildWebResumeUrl(newUser));
    }

    @Test
    public void callbackNeedsTheNonceATokenAndAFreshAttempt() {
        // An attempt exactly MAX_HANDOFF_AGE_MS old still passes; only the first nonce value
        // counts, so n-1 followed by n-2 is accepted.
        assertEquals("t", callback("nonce=n-1&nonce=n-2&access_token=t", STARTED + NativeAuthRedirect.MAX_HANDOFF_AGE_MS).accessToken);
        assertNull(callback("nonce=n-1&access_token=t", STARTED + NativeAuthRedirect.MAX_HANDOFF_AGE_MS + 1));
        // One millisecond too old or earlier than the start is refused.
        assertNull(callback("nonce=n-1&access_token=t", STARTED - 1));
        // A leading n-2 fails even with n-1 after it, and a callback without a token fails.
        assertNull(callback("nonce=n-2&nonce=n-1&access_token=t", STARTED));
        assertNull(callback("nonce=n-1", STARTED));
        // A start time of 0 is refused, as is a callback host other than "auth".
        assertNull(NativeAuthRedirect.parseCallback("app.tornedex.mobile://auth/callback?nonce=n-1&access_token=t", "n-1", 0, STARTED));
        assertNull(NativeAuthRedirect.parseCallback("app.tornedex.mobile://other/callback?nonce=n-1&access_token=t", "n-1", STARTED, STARTED));
    }

    @Test
    public void diagnosticUrlsKeepOnlyTheirShapeAndParameterNames() {
        // The port stays and the fragment goes; each name appears once with its value redacted,
        // code before token although token came first.
        assertEquals("https://portal.example:8443/a?code=<redacted>&token=<redacted>",
                AuthDiagnosticStore.sanitizeUrl("https://portal.example:8443/a?token=1&code=2&token=3#frag"));
        // Blank input reads as "<empty>"; a space in the host makes it "<unparseable>".
        assertEquals("<empty>", AuthDiagnosticStore.sanitizeUrl(" "));
        assertEquals("<unparseable>", AuthDiagnosticStore.sanitizeUrl("https://portal example/"));
    }
}
