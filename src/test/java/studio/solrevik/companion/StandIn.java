package studio.solrevik.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import studio.solrevik.stubs.AndroidKeyStoreStandIn;

/**
 * Brings up what the app runs against here: the Keystore stand-in and the portal stand-in
 * (stubs/portal_standin.py) on fresh copies of its state and update folder under target/stand-in.
 */
final class StandIn {
    static final Path DIR = Paths.get("target/stand-in");
    static final Path STATE = DIR.resolve("state.json");
    static final Path UPDATES = DIR.resolve("updates");
    private static Process server;

    private StandIn() {
    }

    static void up() throws Exception {
        AndroidKeyStoreStandIn.install();
        // The phone's HTTPS: Android's own URL handler and default hostname verifier from
        // android-all, in place of the JDK's (which drops a 401's body on a POST).
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(
            com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
        try {
            java.net.URL.setURLStreamHandlerFactory(
                protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
        } catch (Error alreadySet) {
            // Once a JVM: every test after the first finds it in place.
        }
        Files.createDirectories(UPDATES);
        Files.copy(Paths.get("stubs/portal-state.json"), STATE, StandardCopyOption.REPLACE_EXISTING);
        for (File apk : new File("target/stubs/apk").listFiles()) {
            Files.copy(apk.toPath(), UPDATES.resolve(apk.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        if (server != null && server.isAlive()) return;
        server = new ProcessBuilder("python3", "stubs/portal_standin.py", "--state", STATE.toString(),
            "--updates", UPDATES.toString(), "--cert", "target/stubs/cert.pem", "--key", "target/stubs/key.pem")
            .redirectErrorStream(true).redirectOutput(DIR.resolve("server.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int tries = 0; tries < 100; tries++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The portal stand-in did not start");
    }

    static void down() throws Exception {
        if (server != null) server.destroy();
        if (server != null) server.waitFor();
        server = null;
    }

    static JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(STATE), StandardCharsets.UTF_8));
    }

    static void state(JSONObject value) throws Exception {
        Files.write(STATE, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds: the app's work runs on real threads. */
    static void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("Timed out waiting for the app: " + shadowOf(Looper.getMainLooper()));
    }

    /** MainActivity as the launcher opens it. */
    static MainActivity dashboard() {
        return Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
            .getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)).setup().get();
    }

    /** Taps a button and starts the activity that it asked for, as Android would. */
    static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (!next.getComponent().getClassName().equals(type.getName())) throw new AssertionError(next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Opens a feature screen from the dashboard's button, signs in as ada and waits for its rows. */
    static FeatureActivity feature(int button) throws Exception {
        FeatureActivity screen = open(dashboard(), button, FeatureActivity.class);
        signIn(screen, "ada", "lovelace-1815");
        await(() -> screen.findViewById(R.id.feature_content) != null
            && ((ViewGroup) screen.findViewById(R.id.feature_content)).getChildCount() > 0);
        return screen;
    }

    static void signIn(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view group's child, or of the first TextView inside it; "" past the end. */
    static String text(ViewGroup parent, int index) {
        if (parent == null || index >= parent.getChildCount()) return "";
        View child = parent.getChildAt(index);
        while (child instanceof ViewGroup) child = ((ViewGroup) child).getChildAt(0);
        return ((TextView) child).getText().toString();
    }
}
