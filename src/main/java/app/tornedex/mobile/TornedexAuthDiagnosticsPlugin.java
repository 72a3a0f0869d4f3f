/*
 * Exposes native auth diagnostics to the web layer. begin opens a new AuthDiagnosticStore session
 * tagged with the provider (default unknown), and both methods answer with the store's current
 * snapshot as a JSON object.
 */
package app.tornedex.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "TornedexAuthDiagnostics")
public class TornedexAuthDiagnosticsPlugin extends Plugin {
    @PluginMethod
    public void begin(PluginCall call) {
        AuthDiagnosticStore.begin(getContext(), call.getString("provider", "unknown"));
        resolveSnapshot(call);
    }

    @PluginMethod
    public void getSnapshot(PluginCall call) {
        resolveSnapshot(call);
    }

    private void resolveSnapshot(PluginCall call) {
        try {
            // If the snapshot cannot be parsed as JSON, the call is rejected with a fixed code
            // instead of being resolved.
            call.resolve(new JSObject(AuthDiagnosticStore.snapshotJson(getContext())));
        } catch (JSONException error) {
            call.reject(
                "Unable to serialize native auth diagnostics",
                "AUTH_DIAGNOSTICS_SERIALIZATION_FAILED",
                error
            );
        }
    }
}
