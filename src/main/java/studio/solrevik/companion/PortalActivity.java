/*
 * Hosts the portal in a Capacitor bridge WebView: it registers the updater plugin, syncs the web
 * session through CompanionApiClient, and then loads the URL from EXTRA_PORTAL_URL on launch or on
 * a later intent, but only if MainActivity's https and host check accepts it.
 */
package studio.solrevik.companion;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public final class PortalActivity extends BridgeActivity {
    public static final String EXTRA_PORTAL_URL =
        "studio.solrevik.companion.PORTAL_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate builds the bridge.
        registerPlugin(ItszUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
        new CompanionApiClient(this).syncWebViewSession();
        openRequestedUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRequestedUrl(intent);
    }

    private void openRequestedUrl(Intent intent) {
        String url = intent == null ? "" : intent.getStringExtra(EXTRA_PORTAL_URL);
        if (!MainActivity.isTrustedPortalUrl(url)) {
            return;
        }
        // Loads after a 250 ms delay, and the load is skipped if the bridge or its WebView is not
        // available by then.
        getWindow().getDecorView().postDelayed(() -> {
            if (getBridge() == null || getBridge().getWebView() == null) {
                return;
            }
            getBridge().getWebView().loadUrl(url);
        }, 250L);
    }
}
