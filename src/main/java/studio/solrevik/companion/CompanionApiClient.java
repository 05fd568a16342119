/*
 * Sends JSON requests to one fixed portal origin over HttpURLConnection and keeps a cookie session
 * plus a mobile refresh token in a SecureSessionStore. Each public endpoint method builds a path
 * and an optional body, then goes through get, post or the six-argument execute, which checks the
 * URL, attaches the stored cookie, caps the reply size and turns non-2xx statuses into
 * ApiException or AuthException. On a 401 for an authenticated call, execute asks refreshSession
 * to trade the refresh token for a new cookie and token, then retries once with refresh turned
 * off. login, refreshSession and enrollMobileSession each save a new cookie and token pair; the
 * latter two also copy the cookie into the WebView.
 */
package studio.solrevik.companion;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small same-origin JSON client. Only the portal origin's /api/ paths are
 * accepted and redirects are not followed.
 */
public final class CompanionApiClient {
  public static final String ORIGIN = "https://portal.example";
  /**
   * Enforced by read: a larger reply fails with status 413 instead of being cut short.
   */
  private static final int MAX_RESPONSE_BYTES = 12 * 1024 * 1024;

  /**
   * Carries either the server's HTTP status or a locally chosen code such as 400, 413 or 502; the
   * message is user-facing text.
   */
  public static class ApiException extends Exception {
    public final int status;
    public ApiException(int status, String message) { super(message); this.status = status; }
  }

  /**
   * Always status 401; thrown when no cookie is stored for an authenticated call or when the
   * server answers 401 or 302.
   */
  public static final class AuthException extends ApiException {
    public AuthException(String message) { super(401, message); }
  }

  /**
   * Headers are kept so login, refresh and enrollment can pull portal_session out of Set-Cookie.
   */
  private record Response(int status, String body, Map<String, List<String>> headers) {}
  /**
   * Every cookie, refresh token and username this client sends or saves is read from and written
   * to this one store.
   */
  private final SecureSessionStore session;

  public CompanionApiClient(Context context) {
    session = new SecureSessionStore(context);
  }

  /**
   * Signs in and stores the portal session cookie together with the mobile
   * refresh token returned by the server.
   */
  public JSONObject login(String username, String password) throws Exception {
    // Null credentials become empty strings so the server decides; the username is trimmed, the
    // password is sent exactly as typed.
    JSONObject body = new JSONObject()
      .put("username", username == null ? "" : username.trim())
      .put("password", password == null ? "" : password);
    // Unauthenticated, so a 401 here becomes an AuthException without a refresh attempt and
    // without clearing the store.
    Response response = execute("POST", "/api/auth/login", body, false);
    JSONObject value = asObject(response);
    // Checked before anything is saved, so such an account leaves no stored session.
    if (value.optBoolean("requiresPasswordChange", false)) {
      throw new ApiException(403, "Change your password in the web portal before using Aster.");
    }
    String cookie = portalSessionCookie(response.headers());
    if (cookie.isBlank()) throw new ApiException(502, "The server signed in but did not return a mobile session.");
    var user = value.optJSONObject("user");
    String refreshToken = value.optString("mobileRefreshToken", "").trim();
    if (refreshToken.isBlank()) {
      throw new ApiException(502, "The server signed in but did not return a renewable mobile session.");
    }
    session.save(cookie, refreshToken, user == null ? username.trim() : user.optString("username", username.trim()));
    return value;
  }

  public JSONObject session() throws Exception {
    JSONObject value = get("/api/session", true);
    // A session the server accepts but that has no stored refresh token is enrolled, so later 401s
    // can be renewed; enrollment errors propagate to the caller.
    if (value.optBoolean("authenticated", false) && session.refreshToken().isBlank()) {
      enrollMobileSession();
    }
    return value;
  }

  public boolean sessionValid() {
    // No network call when nothing is stored; any exception, network or enrollment, counts as not
    // authenticated.
    if (!session.hasSession()) return false;
    try { return session().optBoolean("authenticated", false); }
    catch (Exception ignored) { return false; }
  }

  public JSONObject mediaSearch(String type, String query) throws Exception {
    // Both values are form-encoded; null becomes an empty parameter.
    return get("/api/media/search?type=" + encode(type) + "&query=" + encode(query), true);
  }

  public JSONObject requestMedia(String type, JSONObject item, String action) throws Exception {
    return post("/api/media/request", new JSONObject()
      .put("type", type)
      .put("item", item)
      .put("action", action));
  }

  public JSONObject requestHistory() throws Exception {
    return get("/api/requests/history", true);
  }

  public JSONObject torrents() throws Exception {
    return get("/api/qb/torrents", true);
  }

  public JSONObject transfer() throws Exception {
    return get("/api/qb/transfer", true);
  }

  public JSONObject torrentAction(String action, String hash) throws Exception {
    return post("/api/qb/action", new JSONObject().put("action", action).put("hashes", hash));
  }

  public JSONObject meta() throws Exception {
    return get("/api/meta", true);
  }

  public JSONObject wake(String groupId) throws Exception {
    // encodePath keeps the id as one path segment, so "living room" becomes living%20room and a
    // slash becomes %2F.
    return post("/api/sleep/wake/" + encodePath(groupId), new JSONObject());
  }

  public JSONObject chatHistory(String channelId) throws Exception {
    // A null channel falls back to "chat", matching sendChat.
    return get("/api/chat/history?channel=" + encode(channelId == null ? "chat" : channelId), true);
  }

  public JSONObject sendChat(String channelId, String content) throws Exception {
    return post("/api/chat/message", new JSONObject()
      .put("channelId", channelId == null ? "chat" : channelId)
      .put("content", content));
  }

  public JSONObject asterStatus() throws Exception {
    return get("/api/aster/status", true);
  }

  public JSONObject sendAsterPrompt(String prompt) throws Exception {
    Response response = execute("POST", "/api/aster/chat",
      new JSONObject().put("prompt", prompt == null ? "" : prompt.trim()), true, 60_000);
    return asObject(response);
  }

  public JSONObject asterPulse() throws Exception {
    return get("/api/aster/pulse", true);
  }

  public JSONObject clearAsterConversation() throws Exception {
    // Sends no body; an empty reply comes back as an empty JSONObject.
    return asObject(execute("DELETE", "/api/aster/conversation", null, true));
  }

  public JSONObject companionStatus() throws Exception {
    return get("/api/companion/status", true);
  }

  public void logout() {
    // Ask the server to revoke the refresh token; the local session and the
    // WebView cookie are cleared even if that request fails.
    try { post("/api/auth/logout", new JSONObject().put("mobileRefreshToken", session.refreshToken())); }
    catch (Exception ignored) {}
    // Cleared after the logout request because that request still needs the stored cookie and
    // token.
    session.clear();
    clearWebViewSession();
  }

  public SecureSessionStore sessionStore() { return session; }

  /**
   * Copies the stored portal session cookie into the WebView cookie jar, or
   * clears the WebView session when none is stored.
   */
  public void syncWebViewSession() {
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    String value = session.cookieValue();
    if (value.isBlank()) { clearWebViewSession(); return; }
    // Uses the same cookie name the server sets, so portal pages in the WebView send the stored
    // session; flush persists it.
    cookies.setCookie(ORIGIN, "portal_session=" + value + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    cookies.flush();
  }

  public void clearWebViewSession() {
    CookieManager cookies = CookieManager.getInstance();
    // An empty value with Max-Age=0 expires any existing portal_session cookie for the origin.
    cookies.setCookie(ORIGIN, "portal_session=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
    cookies.flush();
  }

  private JSONObject get(String path, boolean authenticated) throws Exception {
    return asObject(execute("GET", path, null, authenticated));
  }

  private JSONObject post(String path, JSONObject body) throws Exception {
    return asObject(execute("POST", path, body, true));
  }

  private Response execute(String method, String path, JSONObject body, boolean authenticated)
      throws Exception {
    // Defaults to a 60-second read timeout with one refresh-and-retry allowed.
    return execute(method, path, body, authenticated, 60_000, true);
  }

  private Response execute(String method, String path, JSONObject body, boolean authenticated,
      int readTimeoutMs) throws Exception {
    return execute(method, path, body, authenticated, readTimeoutMs, true);
  }

  private Response execute(String method, String path, JSONObject body, boolean authenticated,
      int readTimeoutMs, boolean allowRefresh) throws Exception {
    // The path is appended to the fixed origin, so only the path can vary; a path such as /other
    // fails the /api/ check below.
    String trusted = ORIGIN + path;
    if (!isTrustedApiUrl(trusted)) throw new ApiException(400, "Refused an untrusted server URL.");
    HttpURLConnection connection = (HttpURLConnection) new URL(trusted).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(readTimeoutMs);
    // A redirect surfaces as its status code and is handled below as an expired session.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", userAgent());
    if (authenticated) {
      String cookie = session.cookieHeader();
      // Fails before any connection is opened when no cookie is stored.
      if (cookie.isBlank()) throw new AuthException("Sign in to use this Aster feature.");
      connection.setRequestProperty("Cookie", cookie);
    }
    // A GET never sends a body, even if one is passed.
    if (body != null && !"GET".equals(method)) {
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      // The Content-Length is the UTF-8 byte count, not the character count.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
    }
    int status = connection.getResponseCode();
    Map<String, List<String>> headers = connection.getHeaderFields();
    // Error statuses are read from the error stream so the server's JSON detail can be reported; a
    // null stream yields empty text.
    InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    String text;
    try {
      text = input == null ? "" : read(input);
    } finally {
      connection.disconnect();
    }
    // The retry passes allowRefresh false, as do refresh and enrollment themselves, so each
    // original call refreshes at most once; the retry rebuilds the request and so picks up the new
    // cookie.
    if (status == 401 && authenticated && allowRefresh && refreshSession()) {
      // Retry once with the refreshed session from the shared store.
      return execute(method, path, body, true, readTimeoutMs, false);
    }
    // A redirect from an API endpoint is treated like 401: the session expired.
    if (status == 401 || status == 302) {
      // Only authenticated calls clear the store, so a failed login or refresh leaves it to the
      // calling path.
      if (authenticated) session.clear();
      throw new AuthException(errorMessage(text, "Your Aster session expired. Sign in again."));
    }
    if (status < 200 || status >= 300) {
      // For example a 500 with body {"error":"busy"} throws ApiException(500, "busy"); a non-JSON
      // body gives "The server returned HTTP 500."
      throw new ApiException(status, errorMessage(text, "The server returned HTTP " + status + "."));
    }
    return new Response(status, text, headers);
  }

  /**
   * Never throws: any failure returns false, so execute falls through to clearing the store and
   * throwing AuthException. Nothing is saved unless both a new cookie and a replacement token
   * arrive.
   */
  private boolean refreshSession() {
    String refreshToken = session.refreshToken();
    if (refreshToken.isBlank()) return false;
    try {
      // Unauthenticated because the current cookie has just been rejected; allowRefresh false
      // prevents recursion.
      Response response = execute("POST", "/api/auth/mobile-refresh",
        new JSONObject().put("refreshToken", refreshToken), false, 30_000, false);
      var value = asObject(response);
      String cookie = portalSessionCookie(response.headers());
      String replacement = value.optString("mobileRefreshToken", "").trim();
      if (cookie.isBlank() || replacement.isBlank()) return false;
      var user = value.optJSONObject("user");
      session.save(cookie, replacement,
        user == null ? session.username() : user.optString("username", session.username()));
      syncWebViewSession();
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private void enrollMobileSession() throws Exception {
    // Sent with the current cookie; with refresh off, a 401 here clears the store and throws
    // instead of looping.
    Response response = execute("POST", "/api/auth/mobile-enroll", new JSONObject(), true, 30_000, false);
    JSONObject value = asObject(response);
    String cookie = portalSessionCookie(response.headers());
    String refreshToken = value.optString("mobileRefreshToken", "").trim();
    if (cookie.isBlank() || refreshToken.isBlank()) {
      throw new ApiException(502, "The server did not return a renewable mobile session.");
    }
    var user = value.optJSONObject("user");
    session.save(cookie, refreshToken,
      user == null ? session.username() : user.optString("username", session.username()));
    syncWebViewSession();
  }

  static String userAgent() {
    // With the current BuildConfig this yields "Aster-Android/0.7.2".
    return BuildConfig.APP_DISPLAY_NAME + "-Android/" + BuildConfig.VERSION_NAME;
  }

  private static JSONObject asObject(Response response) throws ApiException {
    // A null or blank body gives an empty object; an unparsable body keeps the HTTP status in the
    // exception.
    try { return response.body() == null || response.body().isBlank() ? new JSONObject() : new JSONObject(response.body()); }
    catch (JSONException error) { throw new ApiException(response.status(), "The server returned an unreadable response."); }
  }

  private static String portalSessionCookie(Map<String, List<String>> headers) {
    for (var entry : headers.entrySet()) {
      // Header names are compared without case; HttpURLConnection reports the status line under a
      // null key, which is skipped.
      if (entry.getKey() == null || !"set-cookie".equalsIgnoreCase(entry.getKey())) continue;
      for (String header : entry.getValue()) {
        // Splitting on semicolons drops cookie attributes: "portal_session=abc; Path=/; HttpOnly"
        // yields "abc". The first match across all Set-Cookie headers wins, and the empty string
        // means none was found.
        for (String part : header.split(";")) {
          String value = part.trim();
          if (value.startsWith("portal_session=")) return value.substring("portal_session=".length());
        }
      }
    }
    return "";
  }

  static boolean isTrustedApiUrl(String value) {
    try {
      URI uri = URI.create(value);
      return "https".equalsIgnoreCase(uri.getScheme())
        && "portal.example".equalsIgnoreCase(uri.getHost())
        && uri.getPort() == -1
        && uri.getPath() != null
        && uri.getPath().startsWith("/api/");
    } catch (Exception ignored) { return false; }
  }

  private static String encode(String value) {
    // Form encoding, so spaces become "+".
    try { return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name()); }
    catch (Exception ignored) { return ""; }
  }

  private static String encodePath(String value) { return encode(value).replace("+", "%20"); }

  /**
   * Prefers "detail", then "error"; a missing, blank or non-JSON body returns the fallback.
   */
  private static String errorMessage(String body, String fallback) {
    try {
      JSONObject value = new JSONObject(body);
      String message = value.optString("detail", "");
      if (message.isBlank()) message = value.optString("error", "");
      return message.isBlank() ? fallback : message;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  private static String read(InputStream input) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16_384];
    int total = 0, count;
    // Reads 16 KiB chunks and checks the running total before writing, so no more than the cap is
    // ever buffered; decoding to UTF-8 happens once at the end.
    while ((count = input.read(buffer)) != -1) {
      total += count;
      if (total > MAX_RESPONSE_BYTES) throw new ApiException(413, "The server response was unexpectedly large.");
      output.write(buffer, 0, count);
    }
    return output.toString(StandardCharsets.UTF_8.name());
  }
}
