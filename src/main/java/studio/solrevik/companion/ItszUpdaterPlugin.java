/*
 * Exposes checkForUpdate to the portal web page as a Capacitor plugin: it starts
 * CompanionUpdateManager's asynchronous check and resolves with the installed version name and
 * code.
 */
package studio.solrevik.companion;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lets the portal page in PortalActivity start the app's own update check. */
@CapacitorPlugin(name = "ItszUpdater")
public final class ItszUpdaterPlugin extends Plugin {
    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        // The call resolves without waiting for the check to finish.
        CompanionUpdateManager.checkAsync(getActivity(), true);
        JSObject installed = new JSObject();
        installed.put("versionName", BuildConfig.VERSION_NAME);
        installed.put("versionCode", BuildConfig.VERSION_CODE);
        call.resolve(installed);
    }
}
