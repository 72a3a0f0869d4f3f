/*
 * Keeps a single pending login attempt, a random nonce plus its start time, in private
 * SharedPreferences so the callback can still be verified after the process restarts. begin
 * overwrites any earlier attempt. consume hands the stored values to
 * NativeAuthRedirect.parseCallback and clears them only on success, so a rejected callback leaves
 * the attempt open until it ages out.
 */
package app.tornedex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Stores the one active native auth attempt across process death. */
final class NativeAuthHandoffStore {

    private static final String PREFERENCES = "tornedex_native_auth_handoff_v1";
    private static final String NONCE_KEY = "nonce";
    private static final String STARTED_AT_KEY = "started_at";

    private NativeAuthHandoffStore() { }

    /**
     * commit writes synchronously, so the nonce is persisted before it is returned to the caller.
     */
    static String begin(Context context) {
        String nonce = UUID.randomUUID().toString();
        preferences(context)
                .edit()
                .putString(NONCE_KEY, nonce)
                .putLong(STARTED_AT_KEY, System.currentTimeMillis())
                .commit();
        return nonce;
    }

    static NativeAuthRedirect.AuthResult consume(Context context, String callbackUrl) {
        SharedPreferences preferences = preferences(context);
        // Missing entries default to null and 0, and parseCallback rejects both.
        NativeAuthRedirect.AuthResult result = NativeAuthRedirect.parseCallback(
                callbackUrl,
                preferences.getString(NONCE_KEY, null),
                preferences.getLong(STARTED_AT_KEY, 0L),
                System.currentTimeMillis()
        );
        // Clearing only on success makes the nonce single-use, since a replayed callback then
        // finds no stored nonce.
        if (result != null) {
            clear(context);
        }
        return result;
    }

    static void clear(Context context) {
        preferences(context).edit().clear().commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
