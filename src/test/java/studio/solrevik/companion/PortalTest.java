package studio.solrevik.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    @Before
    public void up() throws Exception {
        StandIn.up();
    }

    private static PortalActivity portal(Intent intent) {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, intent).setup().get();
        // Advances the main looper 300 ms, so work the activity posted during setup has run before
        // the test reads the WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return portal;
    }

    @Test
    public void opensTheTappedAppWithTheSessionCookie() throws Exception {
        FeatureActivity apps = StandIn.feature(R.id.action_portal);
        ((ViewGroup) apps.findViewById(R.id.feature_content)).getChildAt(0).performClick();
        PortalActivity portal = portal(shadowOf(apps).getNextStartedActivity());
        WebView webView = portal.getBridge().getWebView();
        assertEquals("https://portal.example/apps/media/", shadowOf(webView).getLastLoadedUrl());
        // A new SecureSessionStore reads the cookie saved at sign-in, and the cookie jar must hold
        // that same value under portal_session for the portal's origin.
        String cookie = new SecureSessionStore(portal).cookieValue();
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example/").contains("portal_session=" + cookie));

        // The extra names an off-site URL; the test only requires that the WebView did not load
        // it.
        PortalActivity untrusted = portal(new Intent().putExtra(PortalActivity.EXTRA_PORTAL_URL, "https://evil.example/"));
        assertNotEquals("https://evil.example/", shadowOf(untrusted.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void thePagesPluginCallStartsTheUpdateCheck() throws Exception {
        PortalActivity portal = portal(new Intent());
        WebView webView = portal.getBridge().getWebView();
        // androidBridge is the interface Capacitor registers. Posting this JSON as the page would
        // routes it to the ItszUpdater plugin with callback id 42.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"42\",\"pluginId\":\"ItszUpdater\","
            + "\"methodName\":\"checkForUpdate\",\"options\":{}}");
        // The check finishes on another thread, so await keeps pumping the looper until both the
        // reply for callback 42 and the dialog exist.
        StandIn.await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"callbackId\":\"42\"")
            && ShadowAlertDialog.getLatestAlertDialog() != null);
        String reply = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(reply, reply.contains("\"versionName\":\"0.7.2\"") && reply.contains("\"versionCode\":3482416"));
        assertTrue(reply.contains("\"success\":true"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aster 0.7.3", shadowOf(dialog).getTitle().toString());
    }
}
