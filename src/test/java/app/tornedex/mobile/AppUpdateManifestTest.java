/*
 * Plain JUnit tests of AppUpdateManifest's parsing and URL checks and of AppUpdatePolicy's
 * decisions. manifest() builds a valid manifest, and each refusal case changes one field and
 * expects parse to throw. The channel is tied to the path: a manifest from latest/ must say
 * "tornedex-direct" and point into releases/, while one from candidates/latest/ says
 * "tornedex-candidate" and points into candidates/.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;

public class AppUpdateManifestTest {
    private static final String HOST = "https://raw.githubusercontent.com/example-owner/tornedex-android-releases/main/";
    private static final URI RELEASE = URI.create(HOST + "latest/release.json");
    private static final URI CANDIDATE = URI.create(HOST + "candidates/latest/release.json");
    private static final String SIGNER = BuildConfig.RELEASE_CERTIFICATE_SHA256;

    private static JSONObject manifest(String distribution, String url) throws Exception {
        // version_name is padded and the fingerprint uppercased; parse still accepts them,
        // returning the trimmed name, so the fingerprint comparison ignores case.
        return new JSONObject().put("schema_version", 1).put("distribution", distribution)
                .put("application_id", "app.tornedex.mobile").put("version_code", 14)
                .put("version_name", " 1.0.0-beta.14 ").put("signing_certificate_sha256", SIGNER.toUpperCase())
                .put("artifact", new JSONObject().put("filename", "tornedex-14.apk").put("size_bytes", 10)
                        .put("sha256", SIGNER).put("url", url));
    }

    private static JSONObject release() throws Exception {
        return manifest("tornedex-direct", HOST + "releases/android-v14/tornedex-14.apk");
    }

    private static void assertRefused(JSONObject manifest, URI from) {
        assertThrows(Exception.class, () -> AppUpdateManifest.parse(manifest.toString(), from, "app.tornedex.mobile", SIGNER));
    }

    @Test
    public void parseKeepsAValidManifestOfEachChannel() throws Exception {
        AppUpdateManifest release = AppUpdateManifest.parse(release().toString(), RELEASE, "app.tornedex.mobile", SIGNER);
        assertFalse(release.candidate);
        assertEquals("1.0.0-beta.14", release.versionName);
        // version_code 14 counts as newer than installed version 13.
        assertTrue(release.isNewerThan(13));
        AppUpdateManifest candidate = AppUpdateManifest.parse(
                manifest("tornedex-candidate", HOST + "candidates/android-v14-rc1/tornedex-14.apk").toString(),
                CANDIDATE, "app.tornedex.mobile", SIGNER);
        assertTrue(candidate.candidate);
    }

    @Test
    public void parseRefusesWhatTheRulesForbid() throws Exception {
        assertRefused(release(), CANDIDATE);
        assertRefused(release().put("application_id", "other.app"), RELEASE);
        // A fingerprint with characters changed no longer matches the expected signer.
        assertRefused(release().put("signing_certificate_sha256", SIGNER.replace('4', '5')), RELEASE);
        // A name that is blank after trimming is refused.
        assertRefused(release().put("version_name", "  "), RELEASE);
        JSONObject badName = release();
        // A filename starting with a dot is refused.
        badName.getJSONObject("artifact").put("filename", ".hidden.apk");
        assertRefused(badName, RELEASE);
        JSONObject tooLarge = release();
        // One byte over MAX_APK_BYTES is refused.
        tooLarge.getJSONObject("artifact").put("size_bytes", AppUpdateManifest.MAX_APK_BYTES + 1);
        assertRefused(tooLarge, RELEASE);
        assertRefused(manifest("tornedex-direct", HOST + "candidates/android-v14/tornedex-14.apk"), RELEASE);
        // The artifact must sit directly in its release folder and carry the manifest's filename,
        // so a nested "sub" folder and "other.apk" both fail.
        assertRefused(manifest("tornedex-direct", HOST + "releases/android-v14/sub/tornedex-14.apk"), RELEASE);
        assertRefused(manifest("tornedex-direct", HOST + "releases/android-v14/other.apk"), RELEASE);
    }

    @Test
    public void onlyTheTrustedManifestUrlsPass() {
        // Adding only the default HTTPS port 443 passes: the call returns false here rather than
        // throwing.
        assertFalse(AppUpdateManifest.requireTrustedManifestUri(URI.create(HOST.replace(".com/", ".com:443/") + "latest/release.json")));
        // Each URL differs from the trusted one in a single point: http scheme, port 8443, a
        // query, a fragment, another host, another file name.
        for (String url : new String[] {"http://raw.githubusercontent.com/example-owner/tornedex-android-releases/main/latest/release.json",
                HOST.replace(".com/", ".com:8443/") + "latest/release.json", HOST + "latest/release.json?x=1",
                HOST + "latest/release.json#top", "https://example.org/example-owner/tornedex-android-releases/main/latest/release.json",
                HOST + "latest/other.json"}) {
            assertThrows(url, IllegalArgumentException.class, () -> AppUpdateManifest.requireTrustedManifestUri(URI.create(url)));
        }
    }

    @Test
    public void redirectsStayOnTheirChannelAndKind() throws Exception {
        URI artifact = URI.create(HOST + "releases/android-v14/tornedex-14.apk");
        // The relative location resolves against the artifact URI to another release folder with
        // the same filename, so it stays under releases/ and is returned resolved.
        assertEquals(URI.create(HOST + "releases/android-v15/tornedex-14.apk"),
                AppUpdateManifest.requireTrustedRedirect(artifact, "../android-v15/tornedex-14.apk", "tornedex-14.apk", false, false));
        assertThrows(Exception.class, () -> AppUpdateManifest.requireTrustedRedirect(
                artifact, HOST + "candidates/android-v14/tornedex-14.apk", "tornedex-14.apk", false, false));
        assertThrows(Exception.class, () -> AppUpdateManifest.requireTrustedRedirect(
                artifact, "https://example.org/releases/android-v14/tornedex-14.apk", "tornedex-14.apk", false, false));
        // A manifest redirect from latest/ to candidates/ changes channel and is refused, as is a
        // blank location.
        assertThrows(Exception.class, () -> AppUpdateManifest.requireTrustedRedirect(RELEASE, CANDIDATE.toString(), null, true, false));
        assertThrows(Exception.class, () -> AppUpdateManifest.requireTrustedRedirect(RELEASE, " ", null, true, false));
    }

    @Test
    public void policyChecksWhenDueAndOffersOnlyNewerUndeferredVersions() {
        // In these cases a check is due when now (1000) minus the last check reaches the interval
        // (500 passes, 499 does not) or the last check lies in the future (2000); a true fourth
        // argument refuses it.
        assertFalse(AppUpdatePolicy.shouldCheck(1_000, 0, 500, true));
        assertTrue(AppUpdatePolicy.shouldCheck(1_000, 2_000, 500, false));
        assertTrue(AppUpdatePolicy.shouldCheck(1_000, 500, 500, false));
        assertFalse(AppUpdatePolicy.shouldCheck(1_000, 501, 500, false));
        // Only a version above the installed 13 is offered, and a true last argument blocks it.
        // When the third argument equals the offered 14, a fourth of 2000 against a fifth of 1000
        // holds the offer back while equal values allow it; 15 passes over the same 14.
        assertFalse(AppUpdatePolicy.shouldOffer(13, 13, 0, 0, 0, false));
        assertFalse(AppUpdatePolicy.shouldOffer(14, 13, 0, 0, 0, true));
        assertFalse(AppUpdatePolicy.shouldOffer(14, 13, 14, 2_000, 1_000, false));
        assertTrue(AppUpdatePolicy.shouldOffer(14, 13, 14, 1_000, 1_000, false));
        assertTrue(AppUpdatePolicy.shouldOffer(15, 13, 14, 2_000, 1_000, false));
        // A candidate is preferred only when its version is strictly higher: 15 over 14, not 14
        // over 14.
        assertTrue(AppUpdatePolicy.shouldPreferCandidate(15, 14));
        assertFalse(AppUpdatePolicy.shouldPreferCandidate(14, 14));
    }
}
