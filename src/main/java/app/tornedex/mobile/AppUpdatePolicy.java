/*
 * Decides from timestamps and version codes alone when to check for updates, whether to offer one,
 * and whether the candidate wins.
 */
package app.tornedex.mobile;

final class AppUpdatePolicy {
    private AppUpdatePolicy() {}

    static boolean shouldCheck(long now, long lastCheckedAt, long interval, boolean inProgress) {
        if (inProgress) return false;
        if (now < lastCheckedAt) return true;
        return now - lastCheckedAt >= interval;
    }

    static boolean shouldOffer(long newerVersion, long currentVersion,
                               long dismissedVersion, long snoozedUntil,
                               long now, boolean inProgress) {
        if (inProgress || newerVersion <= currentVersion) return false;
        // A dismissed version is shown again once snoozedUntil passes; any other newer version is
        // offered at once.
        return dismissedVersion != newerVersion || now >= snoozedUntil;
    }

    static boolean shouldPreferCandidate(long candidateVersion, long directVersion) {
        return candidateVersion > directVersion;
    }
}
