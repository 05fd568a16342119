/*
 * Checks a remote JSON manifest for a newer build of a fixed package, downloads the APK it names
 * into the app's cache, and hands that file to a system package installer only after hash, package
 * name, version code and signer checks pass. checkAsync runs check on a background thread, then
 * shows a dialog on the UI thread whose confirm button calls downloadAndInstallAsync. That path
 * runs downloadReady, which calls verifyPackage, off the UI thread, and then runs launchInstaller
 * on it. The only shared state is a private preference file that records the staged APK path and
 * its manifest; launchInstaller and discardStalePendingInstall clear it.
 */
package studio.solrevik.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Small update client for Aster: fetches the manifest, downloads the APK,
 * verifies hash, package, version and signer, then hands it to the system installer.
 */
public final class CompanionUpdateManager {
    /**
     * Relative APK locations in the manifest are resolved against this URL in downloadReady.
     */
    static final String MANIFEST_URL = "https://updates.example/downloads/aster/manifest.json";
    /**
     * Both the manifest's packageId and the downloaded APK's package name must equal this value.
     */
    private static final String PACKAGE_ID = "studio.solrevik.aster";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * READY_PATH holds the absolute path of a verified APK waiting for installation and
     * READY_MANIFEST holds the manifest it came from; clearReady removes both together.
     */
    private static final String PREFS = "itsz_native_updates";
    private static final String READY_MANIFEST = "ready_manifest";
    private static final String READY_PATH = "ready_path";
    /**
     * 1 MiB, which is 1,048,576 bytes, enforced by readLimited.
     */
    private static final int MAX_JSON_BYTES = 1024 * 1024;
    /**
     * 209,715,200 bytes. It is checked against the declared Content-Length and against the bytes
     * actually read, because the header may be absent.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;

    private CompanionUpdateManager() {
    }

    /** Checks asynchronously; results and errors are only reported when asked to. */
    public static void checkAsync(Activity activity, boolean reportCurrent) {
        // Network I/O blocks and Android forbids it on the main thread, so the check runs here and
        // UI work is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject manifest = check(activity);
                activity.runOnUiThread(() -> {
                    // A null manifest means the remote version code is not newer. Only checks
                    // started with reportCurrent true tell the user.
                    if (manifest == null) {
                        if (reportCurrent) Toast.makeText(activity, "Aster is up to date.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A screen that was left while the check ran can no longer show a dialog.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // The manifest captured here is the one passed to the download, so the install
                    // uses exactly the data this dialog offered.
                    new AlertDialog.Builder(activity)
                            .setTitle("Aster " + manifest.optString("version", "update"))
                            .setMessage("The native update will be downloaded, hash-checked, package-checked, and signature-checked before Android replaces this version.")
                            .setPositiveButton("Download and install", (dialog, which) -> downloadAndInstallAsync(activity, manifest))
                            .setNegativeButton("Later", null)
                            .show();
                });
            } catch (Exception error) {
                // When reportCurrent is false, errors are dropped without any feedback.
                if (reportCurrent) activity.runOnUiThread(() -> Toast.makeText(activity,
                        message(error, "Could not check for updates."), Toast.LENGTH_LONG).show());
            }
        }, "example-update-check").start();
    }

    /**
     * Clears the stored pointer to a staged APK and deletes that file, but only if
     * it lies inside this app's update cache.
     */
    public static void discardStalePendingInstall(Context context) {
        // The path is read before clearReady removes it, so the pointer is gone even if the
        // deletion below is skipped or fails.
        String path = preferences(context).getString(READY_PATH, "");
        clearReady(context);
        if (path == null || path.isBlank()) return;
        try {
            // Canonical paths resolve ".." and symlinks. The separator suffix stops a sibling such
            // as cache/updates-old/a.apk from matching the prefix cache/updates.
            File directory = new File(context.getCacheDir(), "updates").getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            String staged = target.getPath();
            if (staged.startsWith(directory.getPath() + File.separator)) target.delete();
        } catch (Exception ignored) {
            // The pointer has already been removed; cache cleanup is best-effort.
        }
    }

    /**
     * Returns the manifest when it names the expected package and a newer version code, and null
     * otherwise. A missing versionCode reads as 0, which isNewer rejects. Network, HTTP, JSON and
     * package mismatches throw.
     */
    static JSONObject check(Context context) throws Exception {
        JSONObject manifest = fetchManifest();
        if (!PACKAGE_ID.equals(manifest.optString("packageId", ""))) {
            throw new Exception("Update manifest package does not match Aster.");
        }
        long remote = manifest.optLong("versionCode", 0);
        return isNewer(remote, installedVersionCode(context)) ? manifest : null;
    }

    /**
     * For example, remote 42 against installed 41 is true, 41 against 41 is false, and 0 is false
     * against any installed code.
     */
    static boolean isNewer(long remoteVersionCode, long installedVersionCode) {
        return remoteVersionCode > 0 && remoteVersionCode > installedVersionCode;
    }

    /**
     * After lowercasing, only https URLs on the fixed host with no explicit port, under
     * /downloads/, with a file name that has the fixed prefix and ends in ".apk" are accepted. An
     * explicit ":443" fails because getPort then returns 443, not -1. A malformed or null value
     * throws inside the try and yields false.
     */
    static boolean isTrustedApkUrl(String value) {
        try {
            URI uri = URI.create(value);
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            // With no slash, lastIndexOf gives -1 and substring(0) keeps the whole path; for
            // "/downloads/x.apk" the name is "x.apk".
            String name = path.substring(path.lastIndexOf('/') + 1);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "updates.example".equalsIgnoreCase(uri.getHost())
                    && uri.getPort() == -1
                    && path.startsWith("/downloads/")
                    && name.startsWith("aster") && name.endsWith(".apk");
        } catch (Exception error) {
            return false;
        }
    }

    private static void downloadAndInstallAsync(Activity activity, JSONObject manifest) {
        // From API 26 the user must allow this app to install unknown apps. Without that, the
        // settings page opens and nothing downloads; the user has to start the update again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            Toast.makeText(activity, "Allow Aster to install updates, then return and tap Update again.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, "Downloading and verifying the update…", Toast.LENGTH_LONG).show();
        new Thread(() -> {
            try {
                // downloadReady throws on any failed check, so only a verified file reaches the
                // preference write below.
                File staged = downloadReady(activity, manifest);
                // Remembered until the installer is handed the file, so a start after an interrupted
                // install can discard it.
                preferences(activity).edit().putString(READY_PATH, staged.getAbsolutePath())
                        .putString(READY_MANIFEST, manifest.toString()).apply();
                activity.runOnUiThread(() -> {
                    try {
                        // If no system installer is found, the IllegalStateException message
                        // becomes the toast text.
                        launchInstaller(activity, staged);
                    } catch (Exception error) {
                        Toast.makeText(activity, message(error, "Update failed."), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        message(error, "Update failed."), Toast.LENGTH_LONG).show());
            }
        }, "example-update-download").start();
    }

    /**
     * Redirects are disabled, so a 3xx response takes the non-2xx path and throws instead of being
     * followed. Timeouts are 15 s to connect and 30 s per read.
     */
    private static JSONObject fetchManifest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        int status = connection.getResponseCode();
        // The connection is closed here because the try/finally below is not reached on this path.
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new Exception("Update check failed with HTTP " + status + ".");
        }
        try (InputStream input = connection.getInputStream()) {
            // readLimited throws once the body passes 1 MiB, and JSONObject throws if the text is
            // not a JSON object.
            return new JSONObject(readLimited(input, MAX_JSON_BYTES));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Validates the manifest fields and reuses a cached APK whose hash already matches. Otherwise
     * it streams the download into a ".download" file, checks its hash and package, and renames it
     * to the final name. Other finished files in the cache directory are then deleted, and the
     * final file is returned.
     */
    private static File downloadReady(Context context, JSONObject manifest) throws Exception {
        long versionCode = manifest.optLong("versionCode", 0);
        String expectedHash = manifest.optString("sha256", "").trim().toLowerCase(Locale.US);
        if (versionCode <= 0) throw new Exception("Update manifest is missing a version code.");
        // The value is trimmed and lowercased first, so an uppercase 64-digit hex digest in the
        // manifest is still accepted.
        if (!expectedHash.matches("[a-f0-9]{64}")) throw new Exception("Update manifest is missing a valid SHA-256.");

        // latestApk wins over apk. An empty value resolves to the manifest URL itself, which then
        // fails isTrustedApkUrl because it does not end in ".apk".
        String apkValue = manifest.optString("latestApk", manifest.optString("apk", "")).trim();
        // A bare file name resolves inside the manifest's own directory.
        URL apkUrl = new URL(new URL(MANIFEST_URL), apkValue);
        if (!isTrustedApkUrl(apkUrl.toString())) throw new Exception("Update APK URL is not trusted.");

        File updateDir = new File(context.getCacheDir(), "updates");
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            throw new Exception("Could not create the update cache.");
        }
        // The name comes from the version code, so versionCode 42 gives a file ending in
        // "-42.apk", and a re-check of the same version can find it.
        File target = new File(updateDir, "aster-" + versionCode + ".apk");
        // A cached file with the right hash skips the network but is still package- and
        // signer-checked.
        if (target.isFile() && expectedHash.equals(sha256(target))) {
            verifyPackage(context, target, versionCode);
            return target;
        }

        File partial = new File(updateDir, target.getName() + ".download");
        // A leftover temp file from an interrupted download is removed so each attempt starts
        // empty.
        if (partial.exists() && !partial.delete()) throw new Exception("Could not clear a previous update download.");

        HttpURLConnection connection = (HttpURLConnection) apkUrl.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", APK_MIME);
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new Exception("Update download failed with HTTP " + status + ".");
        }
        // getContentLengthLong returns -1 when the length is unknown, which passes here; the read
        // loop still enforces the limit.
        long declaredSize = connection.getContentLengthLong();
        if (declaredSize > MAX_APK_BYTES) {
            connection.disconnect();
            throw new Exception("Update exceeds the 200 MB safety limit.");
        }

        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(partial)) {
            byte[] buffer = new byte[64 * 1024];
            long transferred = 0;
            for (int count; (count = input.read(buffer)) != -1; ) {
                transferred += count;
                // Bytes are counted before writing, so the temp file does not grow past the limit.
                // A partial file left by this throw is deleted at the start of the next download.
                if (transferred > MAX_APK_BYTES) throw new Exception("Update exceeds the 200 MB safety limit.");
                output.write(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }

        // The hash covers exactly the bytes written to disk, and a mismatch deletes the temp file.
        if (!expectedHash.equals(sha256(partial))) {
            partial.delete();
            throw new Exception("Downloaded update hash did not match the server manifest.");
        }
        // The package check runs on the temp file, so a file that fails it is never renamed into
        // place.
        verifyPackage(context, partial, versionCode);
        if (target.exists() && !target.delete()) throw new Exception("Could not replace the previous update.");
        if (!partial.renameTo(target)) throw new Exception("Could not finalize the verified update.");
        // listFiles returns null on an I/O error, which becomes an empty array. Older versioned
        // APKs are deleted, but temp ".download" files are kept.
        for (File old : updateDir.listFiles() == null ? new File[0] : updateDir.listFiles()) {
            if (!old.equals(target) && !old.getName().endsWith(".download")) old.delete();
        }
        return target;
    }

    /**
     * Parses the archive without installing it. The APK must have the expected package name and
     * exactly the manifest's version code, and its set of signer-certificate digests must equal
     * the running app's own set.
     */
    static void verifyPackage(Context context, File apk, long expectedVersionCode) throws Exception {
        PackageManager manager = context.getPackageManager();
        // Android 8 knows only GET_SIGNATURES; without it both signer sets would come back empty.
        int signerFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo remote = manager.getPackageArchiveInfo(apk.getAbsolutePath(), signerFlags);
        if (remote == null || !PACKAGE_ID.equals(remote.packageName)) {
            throw new Exception("Downloaded APK is not Aster.");
        }
        // Before API 28 only the int versionCode exists; getLongVersionCode also includes the
        // major version in its high bits.
        long remoteVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? remote.getLongVersionCode() : remote.versionCode;
        if (remoteVersion != expectedVersionCode) {
            throw new Exception("Downloaded APK version does not match the manifest.");
        }

        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), signerFlags);
        // Set equality ignores order and merges duplicates, so the same certificates in any order
        // match.
        if (!signerHashes(remote).equals(signerHashes(installed))) {
            throw new Exception("Downloaded APK is not signed by the installed Example Studio identity.");
        }
    }

    private static Set<String> signerHashes(PackageInfo packageInfo) throws Exception {
        Set<String> hashes = new HashSet<>();
        // Android 9+ reports signing info: content signers for multi-signer APKs,
        // otherwise the signing certificate history.
        Signature[] signers;
        // Below API 28, or when signingInfo is null, the legacy signatures array is used, and a
        // null array gives an empty set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            signers = packageInfo.signingInfo.hasMultipleSigners()
                    ? packageInfo.signingInfo.getApkContentsSigners()
                    : packageInfo.signingInfo.getSigningCertificateHistory();
        } else {
            signers = packageInfo.signatures == null ? new Signature[0] : packageInfo.signatures;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signers) {
            // Each certificate's encoded bytes become a 64-character lowercase hex SHA-256 string.
            hashes.add(hex(digest.digest(signature.toByteArray())));
            digest.reset();
        }
        return hashes;
    }

    private static long installedVersionCode(Context context) throws Exception {
        // Flags are 0 because only the version code is needed.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * The total is checked before each write. With maxBytes 1,048,576, a body of exactly that size
     * is accepted and one more byte throws. The result is decoded as UTF-8.
     */
    private static String readLimited(InputStream input, int maxBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        for (int count; (count = input.read(buffer)) != -1; ) {
            total += count;
            if (total > maxBytes) throw new Exception("Update manifest exceeds the safety limit.");
            output.write(buffer, 0, count);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * The file is hashed in 1 MiB chunks, so a large APK is never loaded into memory whole.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 1024];
            for (int count; (count = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // For a byte, %02x prints the unsigned value, so -1 becomes "ff". A 32-byte digest yields
        // 64 characters, the format the manifest hash is checked against.
        for (byte value : bytes) result.append(String.format(Locale.US, "%02x", value));
        return result.toString();
    }

    private static void clearReady(Context context) {
        // apply updates the in-memory values at once and writes to disk in the background.
        preferences(context).edit().remove(READY_MANIFEST).remove(READY_PATH).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Clears the stored pointer, exposes the APK through the FileProvider authority
     * "<package>.fileprovider", and sends it to the first resolved handler that has a
     * package-installer name and is either a system app or holds INSTALL_PACKAGES. If no handler
     * qualifies, it throws IllegalStateException.
     */
    static void launchInstaller(Activity activity, File apk) {
        // Drop any stored pointer to a staged update before handing this one off.
        clearReady(activity);
        // getUriForFile throws IllegalArgumentException if the file lies outside the provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also placed in ClipData, so the read-grant flag applies to it as clip data.
        install.setClipData(ClipData.newRawUri("Aster update", uri));

        // Only hand the APK to a system package installer, never to an arbitrary
        // handler of the install intent.
        List<ResolveInfo> handlers = activity.getPackageManager()
                .queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo selected = null;
        for (ResolveInfo handler : handlers) {
            if (handler.activityInfo == null || handler.activityInfo.applicationInfo == null) continue;
            String handlerPackage = handler.activityInfo.packageName;
            boolean systemApp = (handler.activityInfo.applicationInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            boolean systemInstaller = activity.getPackageManager().checkPermission(
                    android.Manifest.permission.INSTALL_PACKAGES, handlerPackage) == PackageManager.PERMISSION_GRANTED;
            // Both the name pattern and system privilege are required. The first match in the
            // resolver's order wins.
            if (looksLikeSystemPackageInstaller(handlerPackage) && (systemApp || systemInstaller)) {
                selected = handler;
                break;
            }
        }
        if (selected == null || selected.activityInfo == null) {
            throw new IllegalStateException("Android's system Package Installer is unavailable. Open Settings > Apps > Special access > Install unknown apps and allow Aster.");
        }

        String installerPackage = selected.activityInfo.packageName;
        // An explicit component sends the intent only to the selected installer, bypassing any
        // chooser.
        install.setComponent(new ComponentName(installerPackage, selected.activityInfo.name));
        // Read access is also granted directly to the chosen package, in addition to the intent
        // flag.
        activity.grantUriPermission(installerPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
    }

    /**
     * The name is trimmed and lowercased, and null becomes "" and fails. Any name ending in
     * ".packageinstaller" passes, but a bare "packageinstaller" does not.
     */
    static boolean looksLikeSystemPackageInstaller(String packageName) {
        String value = packageName == null ? "" : packageName.trim().toLowerCase(Locale.US);
        return value.equals("com.android.packageinstaller")
                || value.equals("com.google.android.packageinstaller")
                || value.equals("com.samsung.android.packageinstaller")
                || value.endsWith(".packageinstaller");
    }

    /**
     * A null or blank message, such as a message-less NullPointerException, falls back to the
     * caller's text.
     */
    private static String message(Exception error, String fallback) {
        String value = error == null ? "" : error.getMessage();
        return value == null || value.isBlank() ? fallback : value;
    }
}
