/*
 * Shows one of four server-backed screens chosen by the EXTRA_FEATURE string: published apps,
 * media requests, transfers or the control center, with apps used for a missing or unknown value.
 * onCreate has the server check a stored session before building the screen; without a session, or
 * when the server rejects it, the static showSignIn screen appears and its callback builds the
 * feature afterwards. Every fetch and action goes through run, which calls the server on a single
 * worker thread and passes the JSON to a render method on the main thread. Each render method
 * clears the content list and rebuilds it from rows, and action buttons reload the screen once
 * their call succeeds. searchResults carries media search results across reloads of the requests
 * screen.
 */
package studio.solrevik.companion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in native screens that MainActivity opens: apps, media requests, transfers and the
 * control center. It also holds the one sign-in screen, which AsterActivity shares.
 */
public final class FeatureActivity extends AppCompatActivity {
    /**
     * Intent extra that picks the screen: "requests", "transfers" and "control" are matched, and
     * any other value gets the apps title and data, though only the exact value "apps" gets the
     * portal button.
     */
    static final String EXTRA_FEATURE = "studio.solrevik.companion.FEATURE";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private CompanionApiClient client;
    private String feature;
    private ProgressBar progress;
    private TextView status;
    private LinearLayout controls;
    private LinearLayout content;
    private JSONArray searchResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new CompanionApiClient(this);
        String requested = getIntent().getStringExtra(EXTRA_FEATURE);
        feature = requested == null ? "apps" : requested;
        // With no stored session, sign-in comes first and showFeature runs once login succeeds.
        if (!client.sessionStore().hasSession()) {
            signIn(null);
            return;
        }
        // A stored session is checked with the server first; one it no longer accepts signs in again.
        executor.execute(() -> {
            // sessionValid makes a network call, so it runs on the executor; its answer goes back
            // to the main thread, where it picks the screen.
            boolean valid = client.sessionValid();
            runOnUiThread(() -> {
                if (valid) showFeature();
                else signIn(getString(R.string.feature_signed_out));
            });
        });
    }

    private void signIn(String message) {
        showSignIn(this, client, executor, message, this::showFeature);
    }

    /** The sign-in screen; after a successful login it runs signedIn on the main thread. */
    static void showSignIn(AppCompatActivity activity, CompanionApiClient client, ExecutorService executor,
            String message, Runnable signedIn) {
        // This replaces the caller's whole layout; the signedIn callbacks passed in by both
        // activities call setContentView again, so these views last only until login succeeds.
        activity.setContentView(R.layout.activity_login);
        EditText username = activity.findViewById(R.id.login_username);
        EditText password = activity.findViewById(R.id.login_password);
        Button button = activity.findViewById(R.id.login_button);
        ProgressBar busy = activity.findViewById(R.id.login_progress);
        TextView status = activity.findViewById(R.id.login_status);
        // A null message leaves the layout's own status text in place.
        if (message != null) status.setText(message);
        button.setOnClickListener(view -> {
            // The username is trimmed but the password is sent exactly as typed; an empty field
            // stops here without a server call.
            String user = username.getText().toString().trim();
            String secret = password.getText().toString();
            if (user.isEmpty() || secret.isEmpty()) {
                status.setText("Enter your username and password.");
                return;
            }
            // The button stays disabled until the attempt fails, so a second tap cannot start a
            // parallel login.
            button.setEnabled(false);
            busy.setVisibility(View.VISIBLE);
            status.setText(R.string.feature_signing_in);
            executor.execute(() -> {
                try {
                    client.login(user, secret);
                    // The busy indicator is not reset on success because the callers' callbacks
                    // replace this layout.
                    activity.runOnUiThread(signedIn);
                } catch (Exception error) {
                    // Failure re-enables the form and shows the text MainActivity.message gives
                    // for the error, with a fallback.
                    activity.runOnUiThread(() -> {
                        button.setEnabled(true);
                        busy.setVisibility(View.GONE);
                        status.setText(MainActivity.message(error, "Sign-in failed."));
                    });
                }
            });
        });
    }

    private void showFeature() {
        setContentView(R.layout.activity_feature);
        MaterialToolbar toolbar = findViewById(R.id.feature_toolbar);
        toolbar.setTitle(title());
        toolbar.setTitleTextColor(getColor(R.color.itsz_text));
        ((TextView) findViewById(R.id.feature_account)).setText(client.sessionStore().username());
        progress = findViewById(R.id.feature_progress);
        status = findViewById(R.id.feature_status);
        controls = findViewById(R.id.feature_controls);
        content = findViewById(R.id.feature_content);
        findViewById(R.id.feature_refresh).setOnClickListener(view -> load());
        // Logout runs on the executor after any queued loads, and the sign-in screen then appears
        // with no message.
        findViewById(R.id.feature_sign_out).setOnClickListener(view -> executor.execute(() -> {
            client.logout();
            runOnUiThread(() -> signIn(null));
        }));
        // Cleared so that a screen rebuilt after signing in again starts without earlier search
        // results.
        searchResults = null;
        buildControls();
        load();
    }

    private String title() {
        // The three named screens take their titles from string resources; anything else is titled
        // Apps.
        switch (feature) {
            case "requests": return getString(R.string.native_requests);
            case "transfers": return getString(R.string.native_transfers);
            case "control": return getString(R.string.native_control);
            default: return "Apps";
        }
    }

    private void buildControls() {
        // Only apps and requests get controls; transfers and control leave the controls row empty.
        if ("apps".equals(feature)) {
            controls.addView(button(getString(R.string.native_open_portal),
                () -> openPortal(MainActivity.PORTAL_ORIGIN)));
        } else if ("requests".equals(feature)) {
            Spinner type = new Spinner(this);
            ArrayAdapter<String> types = new ArrayAdapter<>(this, R.layout.native_spinner_item,
                new String[] {"movie", "tv"});
            types.setDropDownViewResource(R.layout.native_spinner_dropdown_item);
            type.setAdapter(types);
            EditText query = new EditText(this);
            query.setHint("Title");
            query.setTextColor(getColor(R.color.itsz_text));
            // Zero width with weight 1 lets the title field take whatever width the spinner and
            // button leave.
            query.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            controls.addView(type);
            controls.addView(query);
            controls.addView(button("Search", () -> {
                String mediaType = String.valueOf(type.getSelectedItem());
                String text = query.getText().toString().trim();
                if (text.isEmpty()) {
                    status.setText("Enter a title to search for.");
                    return;
                }
                run(() -> client.mediaSearch(mediaType, text), value -> {
                    searchResults = value.optJSONArray("results");
                    // Each result is stamped with the searched type, because renderRequests shows
                    // it and passes it to requestMedia. A response without results leaves
                    // searchResults null, so no result rows are drawn.
                    for (int index = 0; searchResults != null && index < searchResults.length(); index++) {
                        JSONObject item = searchResults.optJSONObject(index);
                        if (item != null) item.put("type", mediaType);
                    }
                    // Reloading fetches the request history again, and renderRequests draws the
                    // new results above it.
                    load();
                });
            }));
        }
    }

    private void load() {
        switch (feature) {
            case "requests":
                run(client::requestHistory, this::renderRequests);
                break;
            case "transfers":
                // Both calls run in turn on the worker thread and are packed into one object under
                // transfer and torrents, so a single run and a single renderer handle them; if
                // either throws, the whole load fails.
                run(() -> new JSONObject()
                    .put("transfer", client.transfer())
                    .put("torrents", client.torrents().optJSONArray("torrents")), this::renderTransfers);
                break;
            case "control":
                run(client::companionStatus, this::renderControl);
                break;
            default:
                run(client::meta, this::renderApps);
        }
    }

    /**
     * Runs one server call off the main thread; an expired session returns to sign-in, any other
     * error is shown in feature_status.
     */
    private void run(Callable<JSONObject> call, JsonConsumer done) {
        // Must be called on the main thread, since it touches the progress bar and status before
        // handing off.
        progress.setVisibility(View.VISIBLE);
        status.setText("");
        executor.execute(() -> {
            try {
                // Only the server call runs here; the consumer runs later on the main thread.
                JSONObject value = call.call();
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    try {
                        // Exceptions from the renderer, such as a JSONException from put, are
                        // caught and show the unreadable-response message.
                        done.accept(value);
                    } catch (Exception error) {
                        status.setText(MainActivity.message(error, "The server returned an unreadable response."));
                    }
                });
            } catch (CompanionApiClient.AuthException error) {
                // Checked before the general catch, so an expired session goes to sign-in rather
                // than to the status line; the progress bar is left alone because the layout is
                // replaced.
                runOnUiThread(() -> signIn(getString(R.string.feature_signed_out)));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    status.setText(MainActivity.message(error, "The server is unavailable."));
                });
            }
        });
    }

    /**
     * Works like a Consumer, but accept may throw checked exceptions such as JSONException, which
     * run catches.
     */
    interface JsonConsumer {
        void accept(JSONObject value) throws Exception;
    }

    private void renderApps(JSONObject value) {
        content.removeAllViews();
        JSONArray apps = value.optJSONArray("apps");
        // The empty message is set before the loop, and the loop's own null check keeps a missing
        // array from failing.
        if (apps == null || apps.length() == 0) status.setText("No apps are published on the portal.");
        for (int index = 0; apps != null && index < apps.length(); index++) {
            JSONObject app = apps.optJSONObject(index);
            if (app == null) continue;
            String url = app.optString("url", "");
            boolean sleeping = app.optBoolean("sleeping", false);
            String groupId = app.optString("groupId", "");
            // Sleeping apps get a Wake button whose call reloads the list on success; awake apps
            // get no button, because row skips it when the action is null.
            View row = row(app.optString("name", "App"),
                sleeping ? "Sleeping · tap Wake first" : url, R.color.itsz_text,
                sleeping ? "Wake" : null,
                () -> run(() -> client.wake(groupId), done -> load()));
            // Tapping anywhere on the row tries to open the app's URL, even while the app sleeps.
            row.setOnClickListener(view -> openPortal(url));
            content.addView(row);
        }
    }

    private void renderRequests(JSONObject value) {
        content.removeAllViews();
        // Search results come first, above the request history. After a successful request the
        // item is marked locally, so its row shows Already requested without a new search.
        for (int index = 0; searchResults != null && index < searchResults.length(); index++) {
            JSONObject item = searchResults.optJSONObject(index);
            if (item == null) continue;
            // A result without a type counts as a movie.
            String type = item.optString("type", "movie");
            content.addView(row(item.optString("title", "Untitled") + " (" + item.optString("year", "?") + ")",
                item.optBoolean("requested", false) ? "Already requested" : type, R.color.itsz_primary,
                item.optBoolean("requested", false) ? null : "Request",
                () -> run(() -> client.requestMedia(type, item, "request"), done -> {
                    item.put("requested", true);
                    load();
                })));
        }
        JSONArray history = value.optJSONArray("requests");
        // Empty history stops after the search rows, so results still show alongside the
        // no-requests message.
        if (history == null || history.length() == 0) {
            status.setText("No media requests yet.");
            return;
        }
        for (int index = 0; index < history.length(); index++) {
            JSONObject request = history.optJSONObject(index);
            if (request == null) continue;
            // History rows are read-only: type, status and requester joined with dots, such as
            // movie · pending followed by the requester.
            content.addView(row(request.optString("title", "Request"),
                request.optString("type", "") + " · " + request.optString("status", "pending")
                    + " · " + request.optString("requestedBy", ""), R.color.itsz_text, null, null));
        }
    }

    private void renderTransfers(JSONObject value) {
        content.removeAllViews();
        // A missing transfer object shows both speeds as zero.
        JSONObject transfer = value.optJSONObject("transfer");
        content.addView(row("Transfer speed",
            "↓ " + MainActivity.rateText(transfer == null ? 0L : transfer.optLong("downSpeed", 0L))
                + "   ↑ " + MainActivity.rateText(transfer == null ? 0L : transfer.optLong("upSpeed", 0L)),
            R.color.itsz_secondary, null, null));
        JSONArray torrents = value.optJSONArray("torrents");
        if (torrents == null || torrents.length() == 0) status.setText("No transfers.");
        for (int index = 0; torrents != null && index < torrents.length(); index++) {
            JSONObject torrent = torrents.optJSONObject(index);
            if (torrent == null) continue;
            String state = torrent.optString("state", "");
            // The pause state is a case-insensitive prefix test: pausedDL becomes pauseddl,
            // matches, and the row offers Resume.
            boolean paused = state.toLowerCase(Locale.US).startsWith("paused");
            String hash = torrent.optString("hash", "");
            // The name falls back to the hash. Progress is a fraction, so 0.42 times 100 rounds to
            // 42%.
            content.addView(row(torrent.optString("name", hash),
                Math.round(torrent.optDouble("progress", 0d) * 100) + "% · " + state,
                R.color.itsz_text, paused ? "Resume" : "Pause",
                () -> run(() -> client.torrentAction(paused ? "resume" : "pause", hash), done -> load())));
        }
    }

    private void renderControl(JSONObject value) {
        content.removeAllViews();
        // A missing status counts as warn; the lowercase form picks the tone and the uppercase
        // form is the row title.
        String state = value.optString("status", "warn").toLowerCase(Locale.US);
        content.addView(row(state.toUpperCase(Locale.US),
            value.optString("summary", "Server status is available"), MainActivity.statusTone(state), null, null));
        JSONArray alerts = value.optJSONArray("alerts");
        // With no alerts, an All clear row follows the status row.
        if (alerts == null || alerts.length() == 0) {
            content.addView(row("All clear", "No active software alerts.", R.color.itsz_good, null, null));
            return;
        }
        for (int index = 0; index < alerts.length(); index++) {
            JSONObject alert = alerts.optJSONObject(index);
            if (alert == null) continue;
            content.addView(row(alert.optString("label", "Server alert"), alert.optString("detail", ""),
                MainActivity.severityTone(alert.optString("severity", "warn")), null, null));
        }
    }

    private void openPortal(String url) {
        // Only URLs that MainActivity.isTrustedPortalUrl accepts start PortalActivity; any other
        // URL only sets the status message.
        if (!MainActivity.isTrustedPortalUrl(url)) {
            status.setText("This ITSZ link is not trusted.");
            return;
        }
        startActivity(new Intent(this, PortalActivity.class).putExtra(PortalActivity.EXTRA_PORTAL_URL, url));
    }

    private View row(String title, String detail, int tone, String action, Runnable onAction) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.native_status_card);
        // Ten density-independent pixels of padding, with half of that as the gap above each row.
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding / 2;
        row.setLayoutParams(params);
        TextView text = new TextView(this);
        // A null or blank detail shows the title alone; otherwise title and detail appear on two
        // lines, coloured by the tone resource.
        text.setText(detail == null || detail.isBlank() ? title : title + "\n" + detail);
        text.setTextColor(ContextCompat.getColor(this, tone));
        // The text takes all the free width, which pushes the optional action button to the end of
        // the row.
        text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(text);
        // onAction is used only when an action label is given.
        if (action != null) row.addView(button(action, onAction));
        return row;
    }

    private Button button(String label, Runnable onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> onClick.run());
        return button;
    }

    @Override
    protected void onDestroy() {
        // Stops the worker: the running call is interrupted and queued calls are dropped.
        executor.shutdownNow();
        super.onDestroy();
    }
}
