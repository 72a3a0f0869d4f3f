package app.tornedex.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "app.tornedex.mobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.0.0-beta.13";
    public static final String RELEASE_CERTIFICATE_SHA256 = "4ab9a41515c729b0caddf4fc1fb5172017f381e2ab7a3c83e3403602982622e8";
    public static final String UPDATE_MANIFEST_URL = "https://raw.githubusercontent.com/example-owner/tornedex-android-releases/main/latest/release.json";
    public static final long UPDATE_CHECK_INTERVAL_MS = 21600000L;
    public static final long UPDATE_DEFER_INTERVAL_MS = 86400000L;
    public static final String CANDIDATE_UPDATE_MANIFEST_URL = "https://raw.githubusercontent.com/example-owner/tornedex-android-releases/main/candidates/latest/release.json";
    public static final long CANDIDATE_UPDATE_CHECK_INTERVAL_MS = 300000L;
}
