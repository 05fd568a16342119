/*
 * Shows a native dashboard of server status. In onCreate a stored snapshot from
 * ItszPortalWidgetProvider is drawn at once, and then a fetch on a single background thread
 * replaces it and writes the result back to that store. renderStatus turns the status JSON into a
 * badge, a summary line, eight value and meter pairs and a list of alert cards; renderLoading and
 * renderUnavailable fill the same views when there is no data. Each launch or new intent is routed
 * by its URL fragment to FeatureActivity, to AsterActivity, or to an outside view of an https
 * portal URL. Buttons start refreshes, open feature screens and run update checks through
 * CompanionUpdateManager.
 */
package studio.solrevik.companion;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;

import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * Intent extra holding a URL; routeIntent reads it first and uses the intent's data URI only
     * when this extra is missing or blank.
     */
    public static final String EXTRA_WIDGET_URL = "studio.solrevik.companion.WIDGET_URL";
    /**
     * Base for the scribe and tasks links; an intent URL exactly equal to it is ignored by
     * routeIntent rather than opened.
     */
    static final String PORTAL_ORIGIN = "https://portal.example/";

    /**
     * One worker thread, so refresh fetches run one after another and off the UI thread; it is
     * shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards against overlapping refreshes: the first caller sets it through compareAndSet, and
     * the fetch task's finally block clears it, so a swipe and a button press cannot start a
     * second fetch.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    /**
     * Registered as a field initializer, before the activity is created, as the result API
     * requires; the callback only reports the user's choice in a toast.
     */
    private final ActivityResultLauncher<String> notificationPermission =
        registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> Toast.makeText(
                this,
                granted
                    ? "ITSZ alerts and update notifications are enabled."
                    : "Notifications remain off. You can enable them later in Android Settings.",
                Toast.LENGTH_LONG
            ).show()
        );

    /**
     * Bound once in bindViews; every render method writes to these fields, so no render may run
     * before bindViews.
     */
    private SwipeRefreshLayout refresh;
    private TextView badge;
    private TextView summary;
    private TextView meta;
    private LinearLayout alerts;
    private TextView valueArray;
    private TextView valueContainers;
    private TextView valueUserStorage;
    private TextView valueCacheStorage;
    private TextView valueDockerStorage;
    private TextView valueDownloads;
    private TextView valueSpeed;
    private TextView valueApp;
    /**
     * Each meter takes progress from 0 to 100 and is only set through setMeter, which clamps the
     * value.
     */
    private ProgressBar meterArray;
    private ProgressBar meterContainers;
    private ProgressBar meterUserStorage;
    private ProgressBar meterCacheStorage;
    private ProgressBar meterDockerStorage;
    private ProgressBar meterDownloads;
    private ProgressBar meterSpeed;
    private ProgressBar meterApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CompanionUpdateManager.discardStalePendingInstall(this);
        setContentView(R.layout.activity_main);
        configureInsets();
        // Must come before the render calls below, since renderStatus and renderLoading write to
        // the bound fields.
        bindViews();
        configureActions();

        // A stored snapshot is shown straight away, marked as cached, so the screen has data
        // before the live fetch started by refreshStatus(false) returns.
        JSONObject cached = ItszPortalWidgetProvider.loadCachedStatus(this);
        if (cached != null) {
            renderStatus(cached, true);
        } else {
            renderLoading();
        }
        // Routing runs after the first render, so a widget or link launch opens its target on top
        // of a dashboard that is already filled.
        routeIntent(getIntent());
        requestNotificationPermission();
        // false means a failed startup fetch falls back to the cache or the offline view without a
        // toast; manual refreshes pass true.
        refreshStatus(false);
        CompanionUpdateManager.checkAsync(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent.
        setIntent(intent);
        routeIntent(intent);
    }

    private void configureInsets() {
        View root = findViewById(R.id.native_root);
        // Pads only the top and bottom by the system bar insets, so the content clears the status
        // and navigation bars; the insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        });
    }

    private void bindViews() {
        MaterialToolbar toolbar = findViewById(R.id.native_toolbar);
        setSupportActionBar(toolbar);

        refresh = findViewById(R.id.native_refresh);
        badge = findViewById(R.id.status_badge);
        summary = findViewById(R.id.status_summary);
        meta = findViewById(R.id.status_meta);
        alerts = findViewById(R.id.alerts_container);

        valueArray = findViewById(R.id.value_array);
        valueContainers = findViewById(R.id.value_containers);
        valueUserStorage = findViewById(R.id.value_user_storage);
        valueCacheStorage = findViewById(R.id.value_cache_storage);
        valueDockerStorage = findViewById(R.id.value_docker_storage);
        valueDownloads = findViewById(R.id.value_downloads);
        valueSpeed = findViewById(R.id.value_speed);
        valueApp = findViewById(R.id.value_app);
        meterArray = findViewById(R.id.meter_array);
        meterContainers = findViewById(R.id.meter_containers);
        meterUserStorage = findViewById(R.id.meter_user_storage);
        meterCacheStorage = findViewById(R.id.meter_cache_storage);
        meterDockerStorage = findViewById(R.id.meter_docker_storage);
        meterDownloads = findViewById(R.id.meter_downloads);
        meterSpeed = findViewById(R.id.meter_speed);
        meterApp = findViewById(R.id.meter_app);

        refresh.setColorSchemeColors(
            getColor(R.color.itsz_primary),
            getColor(R.color.itsz_secondary)
        );
        // A swipe reports failures by toast, the same as the refresh button.
        refresh.setOnRefreshListener(() -> refreshStatus(true));
    }

    private void configureActions() {
        findViewById(R.id.action_refresh).setOnClickListener(view -> refreshStatus(true));
        // The portal, requests, transfers and control buttons open FeatureActivity screens by key,
        // while scribe and tasks go through openPortal and its URL check.
        findViewById(R.id.action_portal).setOnClickListener(view -> openFeature("apps"));
        findViewById(R.id.action_update).setOnClickListener(
            view -> CompanionUpdateManager.checkAsync(this, true)
        );
        findViewById(R.id.action_scribe).setOnClickListener(
            view -> openPortal(PORTAL_ORIGIN + "scribe/")
        );
        findViewById(R.id.action_tasks).setOnClickListener(
            view -> openPortal(PORTAL_ORIGIN + "tasks/")
        );
        findViewById(R.id.action_requests).setOnClickListener(
            view -> openFeature("requests")
        );
        findViewById(R.id.action_transfers).setOnClickListener(
            view -> openFeature("transfers")
        );
        findViewById(R.id.action_chat).setOnClickListener(
            view -> openAssistant()
        );
        findViewById(R.id.action_control).setOnClickListener(
            view -> openFeature("control")
        );
    }

    private void refreshStatus(boolean reportFailure) {
        // Returns at once if a refresh is already running, so the spinner and the meta text are
        // changed only by the caller that set the flag.
        if (!refreshing.compareAndSet(false, true)) {
            return;
        }
        refresh.setRefreshing(true);
        meta.setText("Refreshing directly from your server…");
        // Network and cache work runs on the executor, and every view update goes back through
        // runOnUiThread.
        executor.execute(() -> {
            try {
                JSONObject status = ItszPortalWidgetProvider.fetchStatusWithRetry();
                // Saved before rendering, so later failures and the next start can fall back to
                // this snapshot.
                ItszPortalWidgetProvider.saveCachedStatus(this, status);
                runOnUiThread(() -> renderStatus(status, false));
            } catch (Exception exception) {
                JSONObject cached = ItszPortalWidgetProvider.loadCachedStatus(this);
                runOnUiThread(() -> {
                    if (cached != null) {
                        renderStatus(cached, true);
                        // Replaces the meta line that renderStatus has just set, so the user sees
                        // that this is offline data.
                        meta.setText("Offline · showing the last successful server snapshot");
                    } else {
                        renderUnavailable(exception);
                    }
                    if (reportFailure) {
                        Toast.makeText(
                            this,
                            message(exception, "The live server status is unavailable."),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                });
            } finally {
                // Cleared in finally so that a failed fetch still allows the next refresh; the
                // flag is reset before the spinner hides, because hiding it runs later on the UI
                // thread.
                refreshing.set(false);
                runOnUiThread(() -> refresh.setRefreshing(false));
            }
        });
    }

    /**
     * Placeholder state for a first run with no cache: dashes and empty meters, except the app
     * row, which can already show the installed build.
     */
    private void renderLoading() {
        setBadge("CHECKING", R.color.itsz_primary);
        summary.setText(R.string.native_summary_loading);
        meta.setText(R.string.native_meta_loading);
        setMeter(valueArray, meterArray, "—", 0, R.color.itsz_primary);
        setMeter(valueContainers, meterContainers, "—", 0, R.color.itsz_primary);
        setMeter(valueUserStorage, meterUserStorage, "—", 0, R.color.itsz_primary);
        setMeter(valueCacheStorage, meterCacheStorage, "—", 0, R.color.itsz_primary);
        setMeter(valueDockerStorage, meterDockerStorage, "—", 0, R.color.itsz_primary);
        setMeter(valueDownloads, meterDownloads, "—", 0, R.color.itsz_primary);
        setMeter(valueSpeed, meterSpeed, "—", 0, R.color.itsz_primary);
        setMeter(
            valueApp,
            meterApp,
            installedVersionLabel(),
            0,
            R.color.itsz_primary
        );
    }

    private void renderStatus(JSONObject status, boolean cached) {
        // Lowercased so "OK" and "ok" map the same.
        String state = status.optString("status", "warn").toLowerCase(Locale.US);
        int tone = statusTone(state);
        // A cached snapshot always shows a CACHED badge in the warn colour, whatever state it
        // stored; live data shows the state itself, e.g. "ok" becomes "OK" in the good colour.
        setBadge(cached ? "CACHED" : state.toUpperCase(Locale.US), cached ? R.color.itsz_warn : tone);
        summary.setText(status.optString("summary", "Server status is available"));
        // A time of 0 or less, meaning nothing recorded, reads as "just now".
        long checkedAt = ItszPortalWidgetProvider.lastStatusAt(this);
        String checked = checkedAt > 0L
            ? DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(checkedAt))
            : "just now";
        meta.setText((cached ? "Last good snapshot · " : "Live from your server · ") + checked);

        // Any nested section may be missing; a null section gives zeros or "Unknown" below instead
        // of throwing.
        JSONObject stats = status.optJSONObject("stats");
        JSONObject containers = stats == null ? null : stats.optJSONObject("containers");
        JSONObject storage = stats == null ? null : stats.optJSONObject("storage");
        JSONObject array = stats == null ? null : stats.optJSONObject("array");
        JSONObject downloads = stats == null ? null : stats.optJSONObject("downloads");
        JSONObject updateInfo = stats == null ? null : stats.optJSONObject("update");
        // The array meter is full and green only when parityProtected is true; otherwise it shows
        // a red sliver at 8%, and the state text is used only in the protected case.
        boolean arrayProtected = array != null && array.optBoolean("parityProtected", false);
        String arrayText = array == null
            ? "Unknown"
            : arrayProtected ? array.optString("state", "Protected") : "Unprotected";
        setMeter(
            valueArray,
            meterArray,
            arrayText,
            arrayProtected ? 100 : 8,
            arrayProtected ? R.color.itsz_good : R.color.itsz_critical
        );

        // Example: running 3 of total 4 shows "3/4" and a 75% meter; with total 0 the text is
        // "Unknown" and percent returns 0. Any issue count turns the bar to the warn colour.
        int runningContainers = containers == null ? 0 : containers.optInt("running", 0);
        int totalContainers = containers == null ? 0 : containers.optInt("total", 0);
        int containerIssues = containers == null ? 0 : containers.optInt("issues", 0);
        setMeter(
            valueContainers,
            meterContainers,
            totalContainers > 0 ? runningContainers + "/" + totalContainers : "Unknown",
            percent(runningContainers, totalContainers),
            containerIssues > 0 ? R.color.itsz_warn : R.color.itsz_good
        );

        // Storage fields are taken as ready percentages; usageColor makes 80 and above warn and 90
        // and above critical, and setMeter clamps anything outside 0 to 100.
        int userPercent = storage == null ? 0 : storage.optInt("userPercent", 0);
        int cachePercent = storage == null ? 0 : storage.optInt("cachePercent", 0);
        int dockerPercent = storage == null ? 0 : storage.optInt("dockerPercent", 0);
        setMeter(
            valueUserStorage,
            meterUserStorage,
            userPercent + "% used",
            userPercent,
            usageColor(userPercent)
        );
        setMeter(
            valueCacheStorage,
            meterCacheStorage,
            cachePercent + "% used",
            cachePercent,
            usageColor(cachePercent)
        );
        setMeter(
            valueDockerStorage,
            meterDockerStorage,
            dockerPercent + "% used",
            dockerPercent,
            usageColor(dockerPercent)
        );

        int activeDownloads = downloads == null ? 0 : downloads.optInt("active", 0);
        int totalDownloads = downloads == null ? 0 : downloads.optInt("total", 0);
        int problemDownloads = downloads == null ? 0 : downloads.optInt("problem", 0);
        // The problem count takes precedence over the active count in both the text and the
        // colour.
        String downloadText = problemDownloads > 0
            ? problemDownloads + " need attention"
            : activeDownloads + " active";
        setMeter(
            valueDownloads,
            meterDownloads,
            downloadText,
            percent(activeDownloads, Math.max(1, totalDownloads)),
            problemDownloads > 0 ? R.color.itsz_critical : R.color.itsz_secondary
        );

        // The meter follows whichever direction is faster, scaled by speedPercent.
        long downSpeed = downloads == null ? 0L : downloads.optLong("downSpeed", 0L);
        long upSpeed = downloads == null ? 0L : downloads.optLong("upSpeed", 0L);
        setMeter(
            valueSpeed,
            meterSpeed,
            "↓ " + rateText(downSpeed) + "\n↑ " + rateText(upSpeed),
            speedPercent(Math.max(downSpeed, upSpeed)),
            R.color.itsz_secondary
        );

        long installed = installedVersionCode();
        long available = updateInfo == null ? 0L : updateInfo.optLong("versionCode", 0L);
        // An update is flagged only when the installed code is known (above 0) and the server's
        // versionCode is higher; a missing update section gives 0 and is never flagged.
        boolean updateReady = available > installed && installed > 0L;
        setMeter(
            valueApp,
            meterApp,
            updateReady ? "Update ready" : installed > 0L ? "Current · " + installed : "Unknown",
            updateReady ? 55 : 100,
            updateReady ? R.color.itsz_warn : R.color.itsz_good
        );

        // updateReady is passed on so the alert list gets an update card as well.
        renderAlerts(status.optJSONArray("alerts"), updateReady);
    }

    /**
     * Rebuilds the list from scratch on each call, so repeated renders never stack cards.
     */
    private void renderAlerts(JSONArray values, boolean updateReady) {
        alerts.removeAllViews();
        // "All clear" shows only when there are no server alerts and no update; e.g. an empty
        // array with updateReady true shows just the update card.
        if ((values == null || values.length() == 0) && !updateReady) {
            alerts.addView(alertView(
                "All clear",
                "No active software alerts.",
                R.color.itsz_good
            ));
            return;
        }
        if (updateReady) {
            alerts.addView(alertView(
                "App update available",
                "Use the native Update button to download and verify it.",
                R.color.itsz_warn
            ));
        }
        if (values == null) {
            return;
        }
        for (int index = 0; index < values.length(); index++) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            JSONObject alert = values.optJSONObject(index);
            if (alert == null) {
                continue;
            }
            // A missing severity defaults to warn; only "critical", in any case, gets the critical
            // tone.
            String severity = alert.optString("severity", "warn");
            alerts.addView(alertView(
                alert.optString("label", "Server alert"),
                alert.optString("detail", ""),
                severityTone(severity)
            ));
        }
    }

    /**
     * The tone of a lowercased server state: any value other than critical or ok, including a
     * missing one, gets the warn tone.
     */
    static int statusTone(String state) {
        return "critical".equals(state)
            ? R.color.itsz_critical
            : "ok".equals(state) ? R.color.itsz_good : R.color.itsz_warn;
    }

    /**
     * Case-insensitive, unlike statusTone, which expects a state already lowercased; any other
     * severity gets warn.
     */
    static int severityTone(String severity) {
        return "critical".equalsIgnoreCase(severity)
            ? R.color.itsz_critical
            : R.color.itsz_warn;
    }

    /**
     * Builds one alert card in code: a bold heading in the tone colour and, only for a non-blank
     * detail, a muted body line. Sizes go through dp so the spacing scales with screen density.
     */
    private View alertView(String title, String detail, int tone) {
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setPadding(dp(13), dp(11), dp(13), dp(11));
        parent.setBackgroundResource(R.drawable.native_status_card);
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        parentParams.topMargin = dp(7);
        parent.setLayoutParams(parentParams);

        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextColor(ContextCompat.getColor(this, tone));
        heading.setTextSize(15f);
        heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
        parent.addView(heading);

        if (detail != null && !detail.isBlank()) {
            TextView body = new TextView(this);
            body.setText(detail);
            body.setTextColor(ContextCompat.getColor(this, R.color.itsz_muted));
            body.setTextSize(13f);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            bodyParams.topMargin = dp(4);
            body.setLayoutParams(bodyParams);
            parent.addView(body);
        }
        return parent;
    }

    /**
     * Called only when there is no cached snapshot; the meters keep what they showed before, and
     * the alert list resets to the all-clear card because renderAlerts(null, false) has nothing to
     * list.
     */
    private void renderUnavailable(Exception exception) {
        setBadge("OFFLINE", R.color.itsz_critical);
        summary.setText("Server snapshot unavailable");
        meta.setText(message(
            exception,
            "Connect to the network and pull down to try again."
        ));
        renderAlerts(null, false);
    }

    private void setBadge(String text, int colorRes) {
        badge.setText(text);
        Drawable background = badge.getBackground();
        if (background != null) {
            // mutate() gives the badge its own drawable state, so the tint does not spread to
            // other views that share the background resource.
            Drawable tinted = DrawableCompat.wrap(background.mutate());
            DrawableCompat.setTint(tinted, ContextCompat.getColor(this, colorRes));
            badge.setBackground(tinted);
        }
    }

    private void setMeter(TextView value, ProgressBar meter, String text, int percentValue, int colorRes) {
        value.setText(text);
        // clamp keeps progress within 0 to 100, whatever the caller computed.
        meter.setProgress(clamp(percentValue));
        meter.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(this, colorRes)));
    }

    private void routeIntent(Intent intent) {
        String url = "";
        if (intent != null) {
            url = intent.getStringExtra(EXTRA_WIDGET_URL);
            if ((url == null || url.isBlank()) && intent.getData() != null) {
                url = intent.getData().toString();
            }
        }
        // There is nothing to route for an empty URL or the bare portal origin, so a plain launch
        // just shows the dashboard.
        if (url == null || url.isBlank() || PORTAL_ORIGIN.equals(url)) {
            return;
        }
        // Fragments are matched as substrings in this order and the first match wins; any other
        // URL goes to openPortal, which applies the host check.
        if (url.contains("#tab-apps")) {
            openFeature("apps");
        } else if (url.contains("#tab-requests")) {
            openFeature("requests");
        } else if (url.contains("#tab-downloads")) {
            openFeature("transfers");
        } else if (url.contains("#tab-chat") || url.contains("#aster")) {
            openAssistant();
        } else if (url.contains("#tab-control-center")) {
            openFeature("control");
        } else {
            openPortal(url);
        }
    }

    private void openFeature(String key) {
        startActivity(new Intent(this, FeatureActivity.class)
            .putExtra(FeatureActivity.EXTRA_FEATURE, key));
    }

    private void openAssistant() {
        startActivity(new Intent(this, AsterActivity.class));
    }

    private void openPortal(String url) {
        if (!isTrustedPortalUrl(url)) {
            Toast.makeText(this, "This ITSZ link is not trusted.", Toast.LENGTH_LONG).show();
            return;
        }
        // ACTION_VIEW hands the URL to whatever app handles it; it is not shown inside this
        // activity.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    static boolean isTrustedPortalUrl(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                && "portal.example".equalsIgnoreCase(uri.getHost())
                && uri.getPort() == -1;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Asks at most once: it skips devices below Android 13 and an already granted permission;
     * otherwise the flag is stored before the dialog shows, so dismissing it never brings it back.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }
        boolean alreadyExplained = getPreferences(MODE_PRIVATE)
            .getBoolean("notifications_explained", false);
        if (alreadyExplained) {
            return;
        }
        getPreferences(MODE_PRIVATE).edit()
            .putBoolean("notifications_explained", true)
            .apply();
        new AlertDialog.Builder(this)
            .setTitle("Enable ITSZ alerts?")
            .setMessage("Allow server alerts, app updates, and Portal notifications on this phone.")
            .setPositiveButton(
                "Enable",
                (dialog, which) ->
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            )
            .setNegativeButton("Not now", null)
            .show();
    }

    /**
     * Thresholds: 79 stays secondary, 80 to 89 is warn, 90 and above is critical.
     */
    private int usageColor(int percentValue) {
        if (percentValue >= 90) return R.color.itsz_critical;
        if (percentValue >= 80) return R.color.itsz_warn;
        return R.color.itsz_secondary;
    }

    /**
     * Any lookup failure gives 0, which callers treat as unknown.
     */
    private int installedVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28; older versions use the int field.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
            return (int) code;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String installedVersionLabel() {
        int installed = installedVersionCode();
        return installed > 0 ? "Build " + installed : "Unknown";
    }

    /**
     * Rounded integer percentage, and 0 for a total of 0 or less; e.g. percent(1, 3) gives 33. The
     * float math keeps value * 100 from overflowing an int.
     */
    static int percent(int value, int total) {
        return total <= 0 ? 0 : clamp(Math.round((value * 100f) / total));
    }

    // 10 MiB/s fills the speed meter.
    static int speedPercent(long bytesPerSecond) {
        // Linear in bytes per second: 5,242,880 B/s gives 50, and anything at or above the
        // full-meter rate is clamped to 100.
        if (bytesPerSecond <= 0L) return 0;
        return clamp((int) Math.round((bytesPerSecond * 100.0) / 10_485_760.0));
    }

    /**
     * Divides by 1024 up to three times, stopping once below 1024 or at GB/s; amounts of 100 and
     * above drop the decimal. Example: 1,536,000 B/s becomes 1500 KB/s, then about 1.46 MB/s,
     * printed "1.5 MB/s"; 153,600 B/s prints "150 KB/s". Locale.US keeps the dot as the decimal
     * separator.
     */
    static String rateText(long bytesPerSecond) {
        if (bytesPerSecond <= 0L) return "0 B/s";
        double amount = bytesPerSecond;
        String unit = "B/s";
        if (amount >= 1024) {
            amount /= 1024;
            unit = "KB/s";
        }
        if (amount >= 1024) {
            amount /= 1024;
            unit = "MB/s";
        }
        if (amount >= 1024) {
            amount /= 1024;
            unit = "GB/s";
        }
        return amount >= 100
            ? String.format(Locale.US, "%.0f %s", amount, unit)
            : String.format(Locale.US, "%.1f %s", amount, unit);
    }

    /**
     * Converts density-independent pixels to pixels, rounded; e.g. 13 dp at density 2.0 is 26 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Returns the exception's message when it has text, otherwise the fallback; a null error also
     * gets the fallback.
     */
    static String message(Exception error, String fallback) {
        String value = error == null ? "" : error.getMessage();
        return value == null || value.isBlank() ? fallback : value;
    }

    @Override
    protected void onDestroy() {
        // shutdownNow stops the worker and drops any queued fetch when the activity is destroyed.
        executor.shutdownNow();
        super.onDestroy();
    }
}
