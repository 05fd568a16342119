/*
 * Drives a home-screen widget that shows server health fetched as JSON from a portal status
 * endpoint. Each refresh first draws a placeholder or the last cached status at once, then a
 * single background thread fetches fresh JSON and redraws every widget as fresh, stale or offline.
 * The fetch first tries direct TLS connections to addresses looked up through JSON DNS resolvers
 * plus one fixed address, and only then the plain URL through system DNS. The last good JSON and
 * its save time live in private shared preferences, which both the placeholder and the stale view
 * read.
 */
package studio.solrevik.companion;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every helper is static, so all instances and receiver calls share the one executor and the
 * preference store below.
 */
public class ItszPortalWidgetProvider extends AppWidgetProvider {
    private static final String PORTAL_URL = "https://portal.example/";
    private static final String ACTION_REFRESH = "studio.solrevik.companion.REFRESH_WIDGET";
    private static final String WIDGET_STATUS_PATH = "/api/companion/widget-status";
    /**
     * Added last to the candidate list by resolveWidgetStatusIps, so it is still tried when both
     * resolvers return nothing.
     */
    private static final String WIDGET_STATUS_HOST = "status-portal.example";
    private static final String WIDGET_STATUS_STATIC_IP = "203.0.113.41";
    /**
     * Two resolvers reached by literal address, with the host name used for SNI and certificate
     * checks; the backup pair is queried only if the first yields no usable address.
     */
    private static final String DNS_FALLBACK_HOST = "cloudflare-dns.com";
    private static final String DNS_FALLBACK_PATH = "/dns-query?name=status-portal.example&type=A";
    private static final String DNS_FALLBACK_IP = "1.1.1.1";
    private static final String DNS_BACKUP_HOST = "dns.google";
    private static final String DNS_BACKUP_PATH = "/resolve?name=status-portal.example&type=A";
    private static final String DNS_BACKUP_IP = "8.8.8.8";
    /**
     * Used only by fetchStatus, the final attempt, which goes through ordinary system DNS.
     */
    private static final String WIDGET_STATUS_URL = "https://status-portal.example/api/companion/widget-status";
    private static final int WIDGET_STATUS_PORT = 443;
    private static final String PREFS_NAME = "itsz_widget_status";
    private static final String PREF_LAST_STATUS = "last_status_json";
    private static final String PREF_LAST_STATUS_AT = "last_status_at";
    /**
     * Each socket or connection gets these limits, and one refresh can make several attempts in a
     * row, so a full failure takes a multiple of them.
     */
    private static final int CONNECT_TIMEOUT_MS = 2500;
    private static final int READ_TIMEOUT_MS = 4000;

    /**
     * FLAG_UPDATE_CURRENT lets a rebuilt intent replace the extras of an existing matching
     * PendingIntent; FLAG_IMMUTABLE gives the explicit mutability that newer Android releases
     * require.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    /**
     * One worker thread, so refreshes run one at a time in submission order and a second tap
     * queues behind a running fetch.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Passes no PendingResult, so the broadcast is not held open while the background fetch
        // runs.
        refreshWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction may itself return null; the equals calls below are made on the constants, so a
        // null action simply matches none of them.
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_REFRESH.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // goAsync keeps the broadcast alive past this method; refreshWidgets finishes it on
            // the empty-ids path or in the background task's finally block.
            PendingResult pending = goAsync();
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName component = new ComponentName(context, ItszPortalWidgetProvider.class);
            int[] ids = intent == null ? null : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // The refresh button's intent carries no ids, so a tap falls through to every placed
            // instance of this provider.
            if (ids == null || ids.length == 0) ids = manager.getAppWidgetIds(component);
            refreshWidgets(context, manager, ids, pending);
            return;
        }
        super.onReceive(context, intent);
    }

    private static void refreshWidgets(Context context, AppWidgetManager manager, int[] ids) {
        refreshWidgets(context, manager, ids, null);
    }

    /**
     * Two phases: a synchronous placeholder draw on the caller's thread, then a background fetch
     * and final draw for the same ids.
     */
    private static void refreshWidgets(Context context, AppWidgetManager manager, int[] ids, PendingResult pending) {
        // Nothing to draw, but the held broadcast must still be released or it stays open until
        // the system times it out.
        if (ids == null || ids.length == 0) {
            if (pending != null) pending.finish();
            return;
        }

        // The application context is captured because the lambda outlives the receiver call that
        // supplied the original context.
        Context appContext = context.getApplicationContext();
        // Read once, so the placeholder and any stale fallback below show the same snapshot.
        JSONObject cached = loadCachedStatus(appContext);
        for (int id : ids) {
            RemoteViews loading = baseViews(appContext);
            if (cached != null) applyRefreshingCached(appContext, loading, cached);
            else applyLoading(loading);
            manager.updateAppWidget(id, loading);
        }

        EXECUTOR.execute(() -> {
            try {
                Exception error = null;
                JSONObject status = null;
                try {
                    status = fetchStatusWithRetry();
                } catch (Exception e) {
                    error = e;
                }
                // Saved only when a parse succeeded, so the cache always holds the last response
                // that produced a JSONObject.
                if (status != null) saveCachedStatus(appContext, status);
                for (int id : ids) {
                    RemoteViews views = baseViews(appContext);
                    // Priority is fresh status, then cached status marked stale, then the offline
                    // view.
                    try {
                        if (status != null) applyStatus(appContext, views, status);
                        else if (cached != null) applyStaleFailure(appContext, views, cached, error);
                        else applyFailure(views, error);
                    } catch (Exception e) {
                        // Starts again from clean views so half-applied values from the failed
                        // render do not leak into the failure view.
                        views = baseViews(appContext);
                        applyFailure(views, e);
                    }
                    manager.updateAppWidget(id, views);
                }
            } finally {
                // In finally so the broadcast is released even if a render or updateAppWidget
                // throws.
                if (pending != null) pending.finish();
            }
        });
    }

    /**
     * updateAppWidget replaces the whole view set, so every RemoteViews is built here with all
     * click targets. Distinct request codes keep each PendingIntent separate, including codes 12
     * and 17, which carry the same URL.
     */
    private static RemoteViews baseViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_itsz_portal);
        views.setOnClickPendingIntent(R.id.widget_root, portalIntent(context, "", 10));
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent(context, 11));
        views.setOnClickPendingIntent(R.id.widget_open_control, portalIntent(context, "#tab-control-center", 12));
        views.setOnClickPendingIntent(R.id.widget_open_requests, portalIntent(context, "#tab-requests", 13));
        views.setOnClickPendingIntent(R.id.widget_open_downloads, portalIntent(context, "#tab-downloads", 14));
        views.setOnClickPendingIntent(R.id.widget_open_chat, portalIntent(context, "#tab-chat", 15));
        views.setOnClickPendingIntent(R.id.widget_open_apps, portalIntent(context, "#tab-apps", 16));
        views.setOnClickPendingIntent(R.id.widget_open_alerts, portalIntent(context, "#tab-control-center", 17));
        views.setOnClickPendingIntent(R.id.widget_open_update, portalIntent(context, "#tab-companion", 18));
        return views;
    }

    /**
     * Used only when no cache exists; every meter shows "--" at zero.
     */
    private static void applyLoading(RemoteViews views) {
        views.setTextViewText(R.id.widget_badge, "CHECK");
        views.setTextViewText(R.id.widget_status, "Checking server status...");
        views.setTextViewText(R.id.widget_updated, "Updating now");
        setMeter(views, R.id.widget_array_value, R.id.widget_array_meter, "--", 0);
        setMeter(views, R.id.widget_container_value, R.id.widget_container_meter, "--", 0);
        setMeter(views, R.id.widget_user_value, R.id.widget_user_meter, "--", 0);
        setMeter(views, R.id.widget_cache_value, R.id.widget_cache_meter, "--", 0);
        setMeter(views, R.id.widget_docker_value, R.id.widget_docker_meter, "--", 0);
        setMeter(views, R.id.widget_qbit_value, R.id.widget_qbit_meter, "--", 0);
        setMeter(views, R.id.widget_speed_value, R.id.widget_speed_meter, "--", 0);
        setMeter(views, R.id.widget_app_value, R.id.widget_app_meter, "--", 0);
        views.setTextViewText(R.id.widget_alerts, "Loading alerts...");
    }

    /**
     * applyStatus writes the badge, status and updated lines too, so these overrides must come
     * after it.
     */
    private static void applyRefreshingCached(Context context, RemoteViews views, JSONObject status) {
        applyStatus(context, views, status);
        views.setTextViewText(R.id.widget_badge, "CHECK");
        views.setTextViewText(R.id.widget_status, "Refreshing server status...");
        views.setTextViewText(R.id.widget_updated, cachedUpdatedText(context, "Last good"));
    }

    /**
     * A missing section or key falls back to zero here, which most meters then show as "--".
     */
    private static void applyStatus(Context context, RemoteViews views, JSONObject status) {
        JSONObject stats = status.optJSONObject("stats");
        JSONObject containers = stats == null ? null : stats.optJSONObject("containers");
        JSONObject storage = stats == null ? null : stats.optJSONObject("storage");
        JSONObject array = stats == null ? null : stats.optJSONObject("array");
        JSONObject downloads = stats == null ? null : stats.optJSONObject("downloads");
        JSONObject update = stats == null ? null : stats.optJSONObject("update");

        int running = containers == null ? 0 : containers.optInt("running", 0);
        int total = containers == null ? 0 : containers.optInt("total", 0);
        int containerIssues = containers == null ? 0 : containers.optInt("issues", 0);

        int userPercent = storage == null ? 0 : storage.optInt("userPercent", 0);
        int cachePercent = storage == null ? 0 : storage.optInt("cachePercent", 0);
        int dockerPercent = storage == null ? 0 : storage.optInt("dockerPercent", 0);

        // A missing array section or missing key counts as protected, so the meter shows
        // "Protected" rather than "Risk".
        boolean parityProtected = array == null || array.optBoolean("parityProtected", true);

        int activeDownloads = downloads == null ? 0 : downloads.optInt("active", 0);
        int problemDownloads = downloads == null ? 0 : downloads.optInt("problem", 0);
        int totalDownloads = downloads == null ? 0 : downloads.optInt("total", 0);
        long downSpeed = downloads == null ? 0 : downloads.optLong("downSpeed", 0);
        long upSpeed = downloads == null ? 0 : downloads.optLong("upSpeed", 0);
        int latestVersionCode = update == null ? 0 : update.optInt("versionCode", 0);
        int installedVersionCode = installedVersionCode(context);
        // installedVersionCode returns 0 on failure, so any positive latest code then reads as an
        // update. Example: latest 42 over installed 41 gives true.
        boolean updateAvailable = latestVersionCode > installedVersionCode;

        // A missing status reads as "warn". Badge priority is critical, warn, update, then OK;
        // "ok" with latest 42 over installed 41 gives "UPDATE".
        String level = status.optString("status", "warn").toLowerCase(Locale.US);
        String badge = "OK";
        if ("critical".equals(level)) badge = "ALERT";
        else if ("warn".equals(level)) badge = "WARN";
        else if (updateAvailable) badge = "UPDATE";

        views.setTextViewText(R.id.widget_badge, badge);
        views.setTextViewText(R.id.widget_status, status.optString("summary", "Server status loaded"));
        // This is the time of drawing, not of the fetch; the cached placeholder overwrites it with
        // the saved time.
        views.setTextViewText(R.id.widget_updated, "Updated " + new SimpleDateFormat("h:mm a", Locale.US).format(new Date()));

        setMeter(views, R.id.widget_array_value, R.id.widget_array_meter,
            parityProtected ? "Protected" : "Risk", parityProtected ? 100 : 12);
        // Example: 7 running of 9 total gives "7/9" and round(77.8) = 78 percent.
        setMeter(views, R.id.widget_container_value, R.id.widget_container_meter,
            total > 0 ? running + "/" + total : "--", percent(running, total));
        // A reported 0 percent shows "--", the same as a missing value.
        setMeter(views, R.id.widget_user_value, R.id.widget_user_meter,
            userPercent > 0 ? userPercent + "%" : "--", userPercent);
        setMeter(views, R.id.widget_cache_value, R.id.widget_cache_meter,
            cachePercent > 0 ? cachePercent + "%" : "--", cachePercent);
        setMeter(views, R.id.widget_docker_value, R.id.widget_docker_meter,
            dockerPercent > 0 ? dockerPercent + "%" : "--", dockerPercent);
        // Example: 2 active of 5 total gives "2/5" and a 40 percent meter; any problem count
        // replaces the text with "N bad".
        setMeter(views, R.id.widget_qbit_value, R.id.widget_qbit_meter,
            qbitMeterText(activeDownloads, problemDownloads, totalDownloads), percent(activeDownloads, Math.max(totalDownloads, 1)));
        setMeter(views, R.id.widget_speed_value, R.id.widget_speed_meter,
            speedText(downSpeed, upSpeed), speedPercent(downSpeed + upSpeed));
        setMeter(views, R.id.widget_app_value, R.id.widget_app_meter,
            latestVersionCode > 0 ? (updateAvailable ? "Behind" : "Current") : "Unknown",
            latestVersionCode > 0 ? (updateAvailable ? 15 : 100) : 0);
        views.setTextViewText(R.id.widget_alerts, alertText(status.optJSONArray("alerts"), updateAvailable, dockerPercent));
    }

    /**
     * Shows the cached values under a STALE badge; the error's text is not displayed in this view.
     */
    private static void applyStaleFailure(Context context, RemoteViews views, JSONObject status, Exception error) {
        applyStatus(context, views, status);
        views.setTextViewText(R.id.widget_badge, "STALE");
        views.setTextViewText(R.id.widget_status, "Refresh failed; showing last good status");
        views.setTextViewText(R.id.widget_updated, "Failed " + new SimpleDateFormat("h:mm a", Locale.US).format(new Date()));
    }

    /**
     * Clears every meter and puts the error text on the alerts line.
     */
    private static void applyFailure(RemoteViews views, Exception error) {
        views.setTextViewText(R.id.widget_badge, "OFFLINE");
        views.setTextViewText(R.id.widget_status, "Widget status unavailable");
        views.setTextViewText(R.id.widget_updated, "Failed " + new SimpleDateFormat("h:mm a", Locale.US).format(new Date()));
        setMeter(views, R.id.widget_array_value, R.id.widget_array_meter, "--", 0);
        setMeter(views, R.id.widget_container_value, R.id.widget_container_meter, "--", 0);
        setMeter(views, R.id.widget_user_value, R.id.widget_user_meter, "--", 0);
        setMeter(views, R.id.widget_cache_value, R.id.widget_cache_meter, "--", 0);
        setMeter(views, R.id.widget_docker_value, R.id.widget_docker_meter, "--", 0);
        setMeter(views, R.id.widget_qbit_value, R.id.widget_qbit_meter, "--", 0);
        setMeter(views, R.id.widget_speed_value, R.id.widget_speed_meter, "--", 0);
        setMeter(views, R.id.widget_app_value, R.id.widget_app_meter, "--", 0);
        views.setTextViewText(R.id.widget_alerts, failureText(error));
    }

    /**
     * Progress bars use a fixed maximum of 100 and are never indeterminate, so callers pass a
     * percentage, which is clamped here.
     */
    private static void setMeter(RemoteViews views, int valueId, int meterId, String value, int percent) {
        views.setTextViewText(valueId, value == null || value.isEmpty() ? "--" : value);
        views.setProgressBar(meterId, 100, clampPercent(percent), false);
    }

    /**
     * Float math avoids integer truncation: 1 of 3 gives 33.33, rounded to 33. A zero or negative
     * total returns 0 instead of dividing.
     */
    private static int percent(int part, int total) {
        if (total <= 0) return 0;
        return clampPercent(Math.round((part * 100f) / total));
    }

    private static int clampPercent(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    /**
     * Problems win over progress: 1 problem of 4 downloads reads "1 bad".
     */
    private static String qbitMeterText(int active, int problem, int total) {
        if (problem > 0) return problem + " bad";
        if (total <= 0) return "Idle";
        return active + "/" + total;
    }

    private static String speedText(long downSpeed, long upSpeed) {
        return "D " + rateText(downSpeed) + " U " + rateText(upSpeed);
    }

    /**
     * The meter is full at 10 MiB/s combined. Example: 5,242,880 B/s gives 50.
     */
    private static int speedPercent(long totalSpeed) {
        if (totalSpeed <= 0) return 0;
        return clampPercent((int) Math.round((totalSpeed * 100.0) / (1024.0 * 1024.0 * 10.0)));
    }

    /**
     * Divides by 1024 up to G and picks precision by size: 1536 gives "1.50K", 20480 gives
     * "20.0K", 150000 gives "146K". Values of 1024 G or more stay in G.
     */
    private static String rateText(long bytesPerSecond) {
        if (bytesPerSecond <= 0) return "0";
        double value = bytesPerSecond;
        String unit = "B";
        if (value >= 1024) { value /= 1024; unit = "K"; }
        if (value >= 1024) { value /= 1024; unit = "M"; }
        if (value >= 1024) { value /= 1024; unit = "G"; }
        return value >= 100 ? String.format(Locale.US, "%.0f%s", value, unit)
            : value >= 10 ? String.format(Locale.US, "%.1f%s", value, unit)
            : String.format(Locale.US, "%.2f%s", value, unit);
    }

    /**
     * getLongVersionCode exists from API 28; older releases use the int field. Any lookup failure
     * yields 0.
     */
    private static int installedVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) info.getLongVersionCode();
            return info.versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * The update notice goes first and counts toward the cap of three; an update plus five
     * labelled alerts shows the update and the first two labels. Blank labels take no slot, and
     * the Docker note appears only when nothing else was added.
     */
    private static String alertText(JSONArray alerts, boolean updateAvailable, int dockerPercent) {
        List<String> parts = new ArrayList<>();
        if (updateAvailable) parts.add("App update available");
        if (alerts != null) {
            for (int i = 0; i < alerts.length() && parts.size() < 3; i++) {
                JSONObject alert = alerts.optJSONObject(i);
                if (alert == null) continue;
                String label = alert.optString("label", "").trim();
                if (!label.isEmpty()) parts.add(label);
            }
        }
        if (parts.isEmpty() && dockerPercent >= 85) parts.add("Docker storage high");
        return parts.isEmpty() ? "No active alerts." : join(parts, "  |  ");
    }

    /**
     * Tries each candidate address in order and returns the first parsed response, then falls back
     * to the system-DNS URL. On total failure the message joins the last address error and the DNS
     * error, shortened by compactError, and the address error becomes the cause when present.
     */
    static JSONObject fetchStatusWithRetry() throws IOException {
        IOException lastIpError = null;
        for (String ip : resolveWidgetStatusIps()) {
            try {
                return fetchStatusViaIpFallback(ip);
            } catch (IOException error) {
                lastIpError = error;
            }
        }

        try {
            return fetchStatus();
        } catch (IOException error) {
            String detail = "Portal status unavailable";
            if (lastIpError != null) detail += "; ip " + compactError(lastIpError);
            detail += "; dns " + compactError(error);
            throw new IOException(detail, lastIpError != null ? lastIpError : error);
        }
    }

    /**
     * The body is read before the status check, so error bodies are drained too; a missing error
     * stream becomes "" through readAll.
     */
    private static JSONObject fetchStatus() throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(WIDGET_STATUS_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "Companion-Widget/1 Android");

            int code = conn.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String text = readAll(stream);
            if (code < 200 || code >= 300) throw new IOException("portal HTTP " + code);
            if (text.trim().isEmpty()) throw new IOException("Empty portal response");
            return new JSONObject(text);
        } catch (IOException e) {
            // IOExceptions pass through unchanged so their messages survive; anything else, such
            // as a JSON parse error, is wrapped.
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid widget status response", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Up to three resolved addresses plus the fixed one, so at most four attempts; the fixed
     * address is not added twice if a resolver returned it.
     */
    private static List<String> resolveWidgetStatusIps() {
        List<String> ips = new ArrayList<>();
        addResolvedIps(ips, DNS_FALLBACK_IP, DNS_FALLBACK_HOST, DNS_FALLBACK_PATH);
        if (ips.isEmpty()) addResolvedIps(ips, DNS_BACKUP_IP, DNS_BACKUP_HOST, DNS_BACKUP_PATH);
        if (!ips.contains(WIDGET_STATUS_STATIC_IP)) ips.add(WIDGET_STATUS_STATIC_IP);
        return ips;
    }

    /**
     * Queries a DNS-over-HTTPS JSON endpoint and keeps answers of type 1, the DNS A record type.
     * The cap of three counts addresses already in the list. Any failure is swallowed and the list
     * is left as the loop left it.
     */
    private static void addResolvedIps(List<String> ips, String serverIp, String dnsServerName, String resolverPath) {
        try {
            String dnsText = httpsGetViaIp(serverIp, dnsServerName, resolverPath, "application/dns-json", "DNS fallback");
            JSONArray answers = new JSONObject(dnsText).optJSONArray("Answer");
            if (answers == null) return;
            for (int i = 0; i < answers.length() && ips.size() < 3; i++) {
                JSONObject answer = answers.optJSONObject(i);
                if (answer == null || answer.optInt("type", 0) != 1) continue;
                String ip = answer.optString("data", "").trim();
                if (isIpv4(ip) && !ips.contains(ip)) ips.add(ip);
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean isIpv4(String value) {
        return value != null && value.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /**
     * Reaches the status endpoint at a literal address while presenting the real host name, so the
     * certificate is still checked against that name.
     */
    private static JSONObject fetchStatusViaIpFallback(String ip) throws IOException {
        String text = httpsGetViaIp(ip, WIDGET_STATUS_HOST, WIDGET_STATUS_PATH, "application/json", "IP fallback");
        if (text.trim().isEmpty()) throw new IOException("Empty IP fallback response");
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IOException("Invalid IP fallback response", e);
        }
    }

    /**
     * Opens TCP to the given address, layers TLS on top under serverName, sends one HTTP/1.0 GET
     * and returns the body. HTTP/1.0 with Connection: close makes the server end the stream after
     * the body, so reading to end of stream gives the whole response.
     */
    private static String httpsGetViaIp(String ip, String serverName, String path, String accept, String errorPrefix) throws IOException {
        Socket tcp = null;
        SSLSocket ssl = null;
        try {
            tcp = new Socket();
            // The setting studio.solrevik.fixed_ip, where given, sends every fixed or resolved
            // address to one host instead (a test machine); unset, the address is used as it is.
            tcp.connect(new InetSocketAddress(System.getProperty("studio.solrevik.fixed_ip", ip), WIDGET_STATUS_PORT), CONNECT_TIMEOUT_MS);
            // Set on the underlying socket before wrapping, so each blocking read by the TLS
            // layer, the handshake included, is bounded too.
            tcp.setSoTimeout(READ_TIMEOUT_MS);

            SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose is true, so closing the TLS socket also closes the TCP one; clearing tcp
            // stops the finally block from closing it a second time.
            ssl = (SSLSocket) sslFactory.createSocket(tcp, serverName, WIDGET_STATUS_PORT, true);
            tcp = null;

            SSLParameters params = ssl.getSSLParameters();
            // Sets SNI to the host name explicitly, since the connection was opened to a bare
            // address.
            params.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            // A plain SSLSocket does not check the host name on its own, so the certificate is
            // checked against serverName here, after the handshake.
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            if (!verifier.verify(serverName, ssl.getSession())) throw new IOException(errorPrefix + " certificate mismatch");

            String request = "GET " + path + " HTTP/1.0\r\n" +
                "Host: " + serverName + "\r\n" +
                "Accept: " + accept + "\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Connection: close\r\n" +
                "User-Agent: Companion-Widget/1 Android\r\n\r\n";
            ssl.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            ssl.getOutputStream().flush();
            return readHttpResponse(ssl.getInputStream(), errorPrefix);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(errorPrefix + " failed", e);
        } finally {
            if (ssl != null) try { ssl.close(); } catch (IOException ignored) {}
            if (tcp != null) try { tcp.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Headers are skipped up to the first blank line. The body is rebuilt from readLine, which
     * drops line breaks, and is read before the status check so the stream is drained either way.
     */
    private static String readHttpResponse(InputStream stream, String errorPrefix) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String statusLine = reader.readLine();
        if (statusLine == null || statusLine.trim().isEmpty()) throw new IOException("Empty " + errorPrefix + " status");
        int code = parseStatusCode(statusLine);
        String line;
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            // Skip HTTP headers.
        }
        StringBuilder body = new StringBuilder();
        while ((line = reader.readLine()) != null) body.append(line);
        if (code < 200 || code >= 300) throw new IOException(errorPrefix + " HTTP " + code);
        return body.toString();
    }

    /**
     * "HTTP/1.1 200 OK" splits into three parts, and the second parses to 200. These messages say
     * "IP fallback" even when a resolver call fails.
     */
    private static int parseStatusCode(String statusLine) throws IOException {
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2) throw new IOException("Bad IP fallback status");
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("Bad IP fallback status code", e);
        }
    }

    /**
     * Capped at 70 characters: 67 kept plus "...". A null message falls back to the exception's
     * simple class name.
     */
    private static String compactError(IOException error) {
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage().trim();
        if (message.length() > 70) return message.substring(0, 67) + "...";
        return message;
    }

    /**
     * Builds "ClassName: message", capped at 120 characters as 117 plus "...". A null error gives
     * the tap-to-refresh hint.
     */
    private static String failureText(Exception error) {
        if (error == null) return "Tap refresh or open the portal.";
        String message = error.getMessage() == null ? "" : error.getMessage().trim();
        String text = (error.getClass().getSimpleName() + (message.isEmpty() ? "" : ": " + message)).trim();
        if (text.length() > 120) text = text.substring(0, 117) + "...";
        return text.isEmpty() ? "Tap refresh or open portal." : text;
    }

    /**
     * Returns null both when nothing is saved and when the saved text no longer parses, so callers
     * treat a corrupt cache as no cache.
     */
    static JSONObject loadCachedStatus(Context context) {
        try {
            String raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_LAST_STATUS, "");
            if (raw == null || raw.trim().isEmpty()) return null;
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Stores the JSON together with its save time; apply() writes to disk in the background.
     */
    static void saveCachedStatus(Context context, JSONObject status) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_LAST_STATUS, status.toString())
                .putLong(PREF_LAST_STATUS_AT, System.currentTimeMillis())
                .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 when no status was ever saved.
     */
    static long lastStatusAt(Context context) {
        try {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(PREF_LAST_STATUS_AT, 0);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String cachedUpdatedText(Context context, String prefix) {
        long at = lastStatusAt(context);
        // With no saved time the prefix is shown alone.
        if (at <= 0) return prefix;
        return prefix + " " + new SimpleDateFormat("h:mm a", Locale.US).format(new Date(at));
    }

    private static String readAll(InputStream stream) throws IOException {
        // Stream lines are concatenated without separators; the reader, and with it the stream, is
        // closed afterwards.
        if (stream == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    /**
     * The URL goes both in the data and in an extra read by MainActivity; the hash selects a
     * portal tab such as "#tab-chat". NEW_TASK is needed to start an activity from a widget, and
     * CLEAR_TOP clears any activities above an existing MainActivity in its task.
     */
    private static PendingIntent portalIntent(Context context, String hash, int requestCode) {
        String url = PORTAL_URL + (hash == null ? "" : hash);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.putExtra(MainActivity.EXTRA_WIDGET_URL, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, FLAGS);
    }

    /**
     * An explicit broadcast to this provider, handled by the ACTION_REFRESH branch of onReceive;
     * it carries no ids, so every widget refreshes.
     */
    private static PendingIntent refreshIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, ItszPortalWidgetProvider.class);
        intent.setAction(ACTION_REFRESH);
        return PendingIntent.getBroadcast(context, requestCode, intent, FLAGS);
    }

    private static String plural(int count, String word) {
        // Example: plural(1, "alert") gives "1 alert", and plural(2, "alert") gives "2 alerts".
        return count + " " + word + (count == 1 ? "" : "s");
    }

    /**
     * The separator goes only between items; an empty list gives "".
     */
    private static String join(List<String> items, String separator) {
        StringBuilder out = new StringBuilder();
        for (String item : items) {
            if (out.length() > 0) out.append(separator);
            out.append(item);
        }
        return out.toString();
    }
}
