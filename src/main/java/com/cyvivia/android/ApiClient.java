/*
 * Keeps one process-wide signed-in session and sends every JSON call to the server at
 * WorkspacePolicy.ORIGIN through it. initialize restores a saved session from SecureSession once,
 * signIn and adoptWebSession create and persist a session, and signOut and detachWebSession tear
 * it down. Every request goes through send, which attaches the session cookie and CSRF token,
 * stores returned cookies, and turns the reply into a JSONObject or an ApiError. The cookie store,
 * csrf, userId, signedInUser and expires are shared static state, and every non-private method
 * except userId() holds the class lock.
 */
package com.cyvivia.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

final class ApiClient {
  /**
   * Carries the HTTP status and the parsed error body, which is an empty object when the server
   * sent no body.
   */
  static final class ApiError extends Exception {
    final int status; final JSONObject details;
    ApiError(int status, String message, JSONObject details) { super(message); this.status = status; this.details = details; }
  }

  /**
   * A null store gives the default in-memory store, so cookies live only as long as the process
   * unless persist saves the session token.
   */
  private static final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  /**
   * An empty value means send adds no X-CSRF-Token header.
   */
  private static String csrf = "";
  /**
   * Volatile because userId() reads it without taking the class lock.
   */
  private static volatile long userId = 0;
  private static JSONObject signedInUser;
  /**
   * initialized makes the stored-session restore run once per process, while appContext is
   * refreshed on every call.
   */
  private static Context appContext; private static long expires; private static boolean initialized = false;

  static synchronized JSONObject account() { return signedInUser; }

  static synchronized void initialize(Context context) {
    appContext = context.getApplicationContext();
    if (initialized) return;
    initialized = true;
    JSONObject stored = SecureSession.load(appContext);
    if (stored == null) return;
    try {
      expires = stored.getLong("expires");
      signedInUser = stored.getJSONObject("user");
      csrf = signedInUser.getString("csrf");
      userId = signedInUser.getLong("id");
      HttpCookie cookie = new HttpCookie("mtgcc_session", stored.getString("token"));
      // Max-age is the remaining lifetime in seconds with a floor of 1, so 90,500 ms left becomes
      // 90 seconds and an already past expiry still yields 1.
      cookie.setPath("/"); cookie.setSecure(true); cookie.setMaxAge(Math.max(1, (expires - System.currentTimeMillis()) / 1000));
      cookies.getCookieStore().add(URI.create(WorkspacePolicy.ORIGIN), cookie);
    } catch (Exception e) { SecureSession.clear(appContext); userId = 0; signedInUser = null; }
  }

  private static void persist() throws Exception {
    // Saves the first live session cookie with the current user and expiry; with no live cookie it
    // throws, and signIn and adoptWebSession roll back on that.
    for (HttpCookie cookie : cookies.getCookieStore().getCookies()) if (cookie.getName().equals("mtgcc_session") && !cookie.hasExpired()) {
      SecureSession.save(appContext, new JSONObject().put("token", cookie.getValue()).put("user", signedInUser).put("expires", expires)); return;
    }
    throw new IOException("Session cookie missing");
  }

  static long userId() { return userId; }

  static synchronized String nativeToken() {
    // Returns an empty string rather than null when no live session cookie exists.
    for (HttpCookie cookie : cookies.getCookieStore().getCookies()) if (cookie.getName().equals("mtgcc_session") && !cookie.hasExpired()) return cookie.getValue();
    return "";
  }

  static String webCookie() {
    synchronized (ApiClient.class) {
      for (HttpCookie cookie : cookies.getCookieStore().getCookies()) if (cookie.getName().equals("mtgcc_session") && !cookie.hasExpired()) {
        // Formats the cookie as a Set-Cookie style string with the same path and Secure flag used
        // when it was added; null is returned when there is none.
        return "mtgcc_session=" + cookie.getValue() + "; Path=/; Secure; HttpOnly; SameSite=Lax";
      }
      return null;
    }
  }

  static synchronized void detachWebSession() {
    // appContext is null until initialize runs, so local clearing and sync cancellation are
    // skipped then.
    if (appContext != null) SecureSession.clear(appContext);
    cookies.getCookieStore().removeAll(); csrf = ""; userId = 0; signedInUser = null;
    if (appContext != null) NativeSync.cancel(appContext);
  }

  static synchronized void adoptWebSession(String token) throws Exception {
    // Accepts only 16 to 512 letters, digits, underscores, equals signs or hyphens.
    if (token == null || !token.matches("[A-Za-z0-9_=-]{16,512}")) throw new IOException("Invalid session");
    detachWebSession();
    HttpCookie cookie = new HttpCookie("mtgcc_session", token);
    // 604800 seconds is seven days, matching the 604800000 ms expiry set below.
    cookie.setPath("/"); cookie.setSecure(true); cookie.setMaxAge(604800);
    cookies.getCookieStore().add(URI.create(WorkspacePolicy.ORIGIN), cookie);
    try {
      // A null body makes this a GET, and it confirms the token by loading the account it belongs
      // to.
      JSONObject account = request("/api/auth/me", null);
      signedInUser = account; userId = account.getLong("id"); csrf = account.getString("csrf");
      expires = System.currentTimeMillis() + 604800000L; persist(); NativeSync.schedule(appContext);
    } catch (Exception e) { detachWebSession(); throw e; }
  }

  static synchronized JSONObject collection(String q, int page) throws Exception {
    return collection(q, page, "name");
  }

  static synchronized JSONObject collection(String q, int page, String order) throws Exception {
    // Page size is fixed at 30; q and order are form-encoded, so "black lotus" is sent as
    // "black+lotus".
    return request("/api/inventory?metadata=false&compact=true&page_size=30&sort=all&order=" + URLEncoder.encode(order, "UTF-8") + "&page=" + page + "&q=" + URLEncoder.encode(q, "UTF-8"), null);
  }

  static synchronized JSONObject signIn(String user, String password) throws Exception {
    // Snapshot of the current identity and cookies so a failed login can restore them unchanged.
    long previousUserId = userId; JSONObject previousUser = signedInUser; String previousCsrf = csrf;
    List<HttpCookie> previousCookies = new ArrayList<>(cookies.getCookieStore().getCookies());
    // Clears old cookies and CSRF so the login request goes out without the previous session.
    cookies.getCookieStore().removeAll(); csrf = "";
    try {
      JSONObject login = request("/api/auth/login", new JSONObject().put("email", user).put("password", password));
      // The CSRF token from the login reply must be set before the follow-up call.
      csrf = login.getJSONObject("user").getString("csrf");
      JSONObject account = request("/api/auth/me", null);
      // clearLocal names preferences and files by userId, so userId is briefly set back to the
      // previous account to wipe that account's local data when a different account signs in.
      if (previousUserId != 0 && previousUserId != account.getLong("id")) { userId = previousUserId; clearLocal(); }
      signedInUser = account; userId = account.getLong("id"); expires = System.currentTimeMillis() + 604800000L;
      persist();
      NativeSync.schedule(appContext);
      return account;
    } catch (Exception e) {
      cookies.getCookieStore().removeAll();
      for (HttpCookie cookie : previousCookies) cookies.getCookieStore().add(URI.create(WorkspacePolicy.ORIGIN), cookie);
      userId = previousUserId; signedInUser = previousUser; csrf = previousCsrf;
      throw e;
    }
  }

  private static void clearLocal() {
    AppUpdates.clearSnapshots(appContext);
    SecureSession.clear(appContext);
    for (String prefs : new String[] { "collection_" + userId, "native_work_" + userId }) appContext.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
    // Removes this user's cached images, which are named "<userId>_...jpg".
    File[] files = appContext.getFilesDir().listFiles((dir, name) -> name.startsWith(userId + "_") && name.endsWith(".jpg"));
    if (files != null) for (File file : files) file.delete();
    NativeSync.cancel(appContext);
  }

  static synchronized boolean signOut() {
    try { request("/api/auth/logout", new JSONObject()); return true; }
    catch (Exception ignored) { return false; }
    finally {
      // Runs whether or not the logout call succeeded, so local state is always cleared; the
      // return value only reports whether the server accepted it.
      clearLocal(); WebSession.clear(); cookies.getCookieStore().removeAll(); csrf = ""; userId = 0; signedInUser = null;
    }
  }

  static synchronized JSONObject request(String path, JSONObject body) throws Exception {
    // With a null body send never sets a method, so the connection stays a GET.
    return raw(path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
  }

  static synchronized JSONObject raw(String path, byte[] body, String contentType) throws Exception {
    return send(path, body, contentType, "POST");
  }

  static synchronized JSONObject delete(String path) throws Exception {
    // A "{}" body is sent because send only applies the method when a body is present.
    return send(path, "{}".getBytes(StandardCharsets.UTF_8), "application/json", "DELETE");
  }

  static synchronized JSONObject put(String path, JSONObject body) throws Exception {
    // Unlike request, a null body here throws NullPointerException.
    return send(path, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", "PUT");
  }

  private static JSONObject send(String path, byte[] body, String contentType, String method) throws Exception {
    // Rejects paths outside /api/ and any containing a newline before a URL is built.
    if (!path.startsWith("/api/") || path.contains("\n")) throw new IOException("Invalid route");
    URI uri = URI.create(WorkspacePolicy.ORIGIN + path);
    HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
    // The optimize-preview route gets 30 seconds to respond, every other route 10.
    connection.setConnectTimeout(8000); connection.setReadTimeout(path.endsWith("/optimize-preview") ? 30000 : 10000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Accept-Encoding", "gzip");
    // The cookie manager returns the matching stored cookies as request headers for this URI.
    for (Map.Entry<String, List<String>> header : cookies.get(uri, Collections.emptyMap()).entrySet()) {
      connection.setRequestProperty(header.getKey(), String.join("; ", header.getValue()));
    }
    try {
      if (body != null) {
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", contentType);
        if (!csrf.isEmpty()) connection.setRequestProperty("X-CSRF-Token", csrf);
        connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) { out.write(body); }
      }
      int status = connection.getResponseCode();
      // Stores any Set-Cookie headers from the reply, including on error statuses.
      cookies.put(uri, connection.getHeaderFields());
      // Non-2xx replies are read from the error stream, which may be null; the result then stays
      // an empty object.
      InputStream raw = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
      JSONObject result = new JSONObject();
      if (raw != null) { try (InputStream in = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
        // Bodies larger than about 2 MB are rejected.
        for (int read; (read = in.read(buffer)) != -1;) { output.write(buffer, 0, read); if (output.size() > 2_000_000) throw new IOException("Response too large"); }
        Object parsed = new JSONTokener(output.toString("UTF-8")).nextValue();
        // A top-level array or other non-object value is wrapped under "items" so callers always
        // get an object.
        result = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject().put("items", parsed);
      }}
      // 401 and 429 get fixed messages; other failures use the server's "detail" field or a
      // generic fallback.
      if (status < 200 || status >= 300) throw new ApiError(status, status == 401 ? "Sign in again to connect to your account." : status == 429 ? "Too many requests. Please wait before retrying." : result.optString("detail", "Server unavailable. Try again later."), result);
      return result;
    } finally { connection.disconnect(); }
  }
}
