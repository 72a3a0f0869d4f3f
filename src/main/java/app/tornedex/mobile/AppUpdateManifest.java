/*
 * Validates an update manifest and the URLs used to fetch it and its APK, and builds an immutable
 * record only when every check passes. parse first classifies the manifest URL as the direct or
 * candidate channel. It then checks the JSON fields against that channel, the given package name
 * and the installed signing certificate digest, and confines the artifact URL to the same
 * channel's release path. The static URI checks are also open to callers, and
 * requireTrustedRedirect vets a redirect by requiring both ends to stay on the same host and
 * channel, and for artifacts on the same filename. Failures are reported by throwing, as
 * IllegalArgumentException or as JSON and URI syntax exceptions.
 */
package app.tornedex.mobile;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class AppUpdateManifest {
    static final int SCHEMA_VERSION = 1;
    static final long MAX_MANIFEST_BYTES = 64L * 1024L;
    /**
     * 200 × 1024 × 1024 = 209,715,200 bytes; parse rejects a size_bytes above this or below 1.
     */
    static final long MAX_APK_BYTES = 200L * 1024L * 1024L;

    private static final String RELEASE_HOST = "raw.githubusercontent.com";
    private static final String RELEASE_PREFIX = "/example-owner/tornedex-android-releases/main/releases/";
    /**
     * A manifest path must equal this one or the candidate path below exactly; the direct and
     * candidate artifact prefixes instead start a path that continues with a tag directory and the
     * filename.
     */
    private static final String LATEST_MANIFEST_PATH =
            "/example-owner/tornedex-android-releases/main/latest/release.json";
    private static final String CANDIDATE_PREFIX =
            "/example-owner/tornedex-android-releases/main/candidates/";
    private static final String CANDIDATE_MANIFEST_PATH =
            "/example-owner/tornedex-android-releases/main/candidates/latest/release.json";
    /**
     * Exactly 64 lowercase hex digits, checked only after normalizeSha256 has stripped colons and
     * lowercased.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * One leading letter or digit, up to 199 more letters, digits, dots, underscores or hyphens,
     * then .apk; tornedex-1.2.apk passes, a name containing a slash does not.
     */
    private static final Pattern APK_FILENAME =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,199}\\.apk");
    /**
     * Tag directory between the channel prefix and the filename, e.g. android-v1.4.0.
     */
    private static final Pattern RELEASE_TAG =
            Pattern.compile("android-v[0-9A-Za-z][0-9A-Za-z.-]{0,99}");

    final long versionCode;
    final String versionName;
    final String signingCertificateSha256;
    final URI artifactUri;
    final String artifactFilename;
    final long artifactSizeBytes;
    final String artifactSha256;
    final boolean candidate;

    /**
     * Reached only through parse, so each instance has passed its checks.
     */
    private AppUpdateManifest(boolean candidate, long versionCode, String versionName,
                              String signingCertificateSha256, URI artifactUri,
                              String artifactFilename, long artifactSizeBytes,
                              String artifactSha256) {
        this.candidate = candidate;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.signingCertificateSha256 = signingCertificateSha256;
        this.artifactUri = artifactUri;
        this.artifactFilename = artifactFilename;
        this.artifactSizeBytes = artifactSizeBytes;
        this.artifactSha256 = artifactSha256;
    }

    static AppUpdateManifest parse(String json, URI manifestUri, String packageName,
                                   String installedSignerSha256) throws Exception {
        // The URL check comes before the JSON is read, and the channel it returns decides the
        // expected distribution and artifact prefix.
        boolean candidate = requireTrustedManifestUri(manifestUri);
        JSONObject manifest = new JSONObject(json);
        // getInt, getString, getLong and getJSONObject throw JSONException on missing or mistyped
        // keys, and parse lets it propagate.
        if (manifest.getInt("schema_version") != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported schema");
        }
        String expectedDistribution = candidate ? "tornedex-candidate" : "tornedex-direct";
        if (!expectedDistribution.equals(manifest.getString("distribution"))) {
            throw new IllegalArgumentException("wrong distribution");
        }
        if (!packageName.equals(manifest.getString("application_id"))) {
            throw new IllegalArgumentException("wrong application id");
        }
        long versionCode = manifest.getLong("version_code");
        String versionName = manifest.getString("version_name").trim();
        // The name is trimmed first, so it must keep 1 to 100 characters after trimming.
        if (versionCode < 1L || versionName.isEmpty() || versionName.length() > 100) {
            throw new IllegalArgumentException("invalid version");
        }
        // Both digests are normalized, so AB:CD… and abcd… compare equal; a malformed installed
        // digest throws as well.
        String manifestSigner = normalizeSha256(
                manifest.getString("signing_certificate_sha256"));
        String expectedSigner = normalizeSha256(installedSignerSha256);
        if (!expectedSigner.equals(manifestSigner)) {
            throw new IllegalArgumentException("wrong certificate");
        }
        JSONObject artifact = manifest.getJSONObject("artifact");
        String filename = artifact.getString("filename").trim();
        if (!APK_FILENAME.matcher(filename).matches()) {
            throw new IllegalArgumentException("invalid filename");
        }
        long sizeBytes = artifact.getLong("size_bytes");
        if (sizeBytes < 1L || sizeBytes > MAX_APK_BYTES) {
            throw new IllegalArgumentException("invalid apk size");
        }
        String sha256 = normalizeSha256(artifact.getString("sha256"));
        URI artifactUri = new URI(artifact.getString("url"));
        requireTrustedArtifactUri(artifactUri, filename, candidate);
        String path = artifactUri.getPath();
        if (path == null || !path.endsWith("/" + filename)) {
            throw new IllegalArgumentException("filename does not match URL");
        }
        return new AppUpdateManifest(
                candidate, versionCode, versionName, manifestSigner,
                artifactUri, filename, sizeBytes, sha256);
    }

    /**
     * Strict comparison, so an equal versionCode is not newer.
     */
    boolean isNewerThan(long currentVersionCode) {
        return versionCode > currentVersionCode;
    }

    /**
     * String.valueOf turns null into the text null, which fails the pattern, so null input also
     * ends in IllegalArgumentException.
     */
    private static String normalizeSha256(String value) {
        String normalized = String.valueOf(value).trim()
                .replace(":", "")
                .toLowerCase(Locale.ROOT);
        if (!SHA256.matcher(normalized).matches()) {
            throw new IllegalArgumentException("invalid sha256");
        }
        return normalized;
    }

    /**
     * Returns true for the candidate manifest path and false for the direct one; another host, any
     * query string or any other path throws. The host comparison ignores case, and getPath is the
     * decoded path.
     */
    static boolean requireTrustedManifestUri(URI uri) {
        requireBaseHttpsUri(uri);
        if (!RELEASE_HOST.equalsIgnoreCase(uri.getHost()) || uri.getQuery() != null) {
            throw new IllegalArgumentException("untrusted manifest URL");
        }
        if (LATEST_MANIFEST_PATH.equals(uri.getPath())) {
            return false;
        }
        if (CANDIDATE_MANIFEST_PATH.equals(uri.getPath())) {
            return true;
        }
        throw new IllegalArgumentException("untrusted manifest URL");
    }

    /**
     * Example: the release prefix plus android-v1.2.0/tornedex.apk, with filename tornedex.apk,
     * leaves android-v1.2.0 as the tag, which must match RELEASE_TAG.
     */
    static void requireTrustedArtifactUri(URI uri, String expectedFilename, boolean candidate) {
        requireBaseHttpsUri(uri);
        if (!RELEASE_HOST.equalsIgnoreCase(uri.getHost()) || uri.getQuery() != null) {
            throw new IllegalArgumentException("untrusted release URL");
        }
        String path = uri.getPath();
        String requiredPrefix = candidate ? CANDIDATE_PREFIX : RELEASE_PREFIX;
        String requiredSuffix = "/" + expectedFilename;
        boolean allowed = path != null
                && path.startsWith(requiredPrefix)
                && path.endsWith(requiredSuffix);
        if (allowed) {
            String tag = path.substring(
                    requiredPrefix.length(), path.length() - requiredSuffix.length());
            allowed = RELEASE_TAG.matcher(tag).matches();
        }
        if (!allowed) {
            throw new IllegalArgumentException("untrusted release path");
        }
    }

    /**
     * Resolves location against sourceUri, so a relative Location keeps the source's scheme and
     * host. Both source and target must then pass the manifest or artifact rules for the expected
     * channel before the resolved target is returned.
     */
    static URI requireTrustedRedirect(URI sourceUri, String location,
                                       String expectedFilename,
                                       boolean manifestRequest,
                                       boolean expectedCandidateChannel)
            throws Exception {
        if (location == null || location.isBlank()) {
            throw new IllegalArgumentException("redirect has no location");
        }
        URI target = sourceUri.resolve(location);
        requireBaseHttpsUri(target);
        if (!RELEASE_HOST.equalsIgnoreCase(target.getHost())) {
            throw new IllegalArgumentException("untrusted redirect host");
        }
        if (manifestRequest) {
            if (requireTrustedManifestUri(sourceUri) != expectedCandidateChannel
                    || requireTrustedManifestUri(target) != expectedCandidateChannel) {
                throw new IllegalArgumentException("redirect changed update channel");
            }
        } else {
            requireTrustedArtifactUri(
                    sourceUri, expectedFilename, expectedCandidateChannel);
            requireTrustedArtifactUri(
                    target, expectedFilename, expectedCandidateChannel);
        }
        if (!RELEASE_HOST.equalsIgnoreCase(sourceUri.getHost())) {
            throw new IllegalArgumentException("untrusted redirect source");
        }
        return target;
    }

    private static void requireBaseHttpsUri(URI uri) {
        if (uri == null
                || !uri.isAbsolute()
                || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getHost().isBlank()
                || uri.getUserInfo() != null
                || uri.getFragment() != null
                || effectivePort(uri) != 443) {
            throw new IllegalArgumentException("untrusted URL");
        }
    }

    /**
     * getPort returns -1 when the URL names no port.
     */
    private static int effectivePort(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
