package com.cyvivia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import org.json.JSONObject;

/** Shares the session cookie between the WebView and native code. */
final class WebSession {
  /**
   * Written from the cookie-removal callback and read by token(). Volatile makes each write
   * visible across threads.
   */
  static volatile boolean clearing;

  /** Copies the native session cookie into the WebView when it has none, then runs the callback. */
  static void seed(Runnable ready) {
    CookieManager manager = CookieManager.getInstance();
    manager.setAcceptCookie(true);
    String current = manager.getCookie(WorkspacePolicy.ORIGIN);
    String nativeCookie = ApiClient.webCookie();
    // Keeps an existing WebView session cookie, and does nothing when native code has no cookie to
    // copy.
    if (current != null && current.contains("mtgcc_session=") || nativeCookie == null) {
      ready.run();
    } else {
      // Flush the cookie to storage before continuing.
      manager.setCookie(WorkspacePolicy.ORIGIN, nativeCookie, processed -> {
        manager.flush();
        ready.run();
      });
    }
  }

  /** Returns the session token from the WebView cookie, or an empty string. */
  static String token() {
    if (clearing) return "";  // no token while cookies are being removed
    String cookie = CookieManager.getInstance().getCookie(WorkspacePolicy.ORIGIN);
    if (cookie != null) for (String part : cookie.split(";")) {
      part = part.trim();
      // 14 is the length of "mtgcc_session=".
      if (part.startsWith("mtgcc_session=")) return part.substring(14);
    }
    return "";
  }

  /** Removes all WebView cookies and web storage. */
  static void clear() {
    clearing = true;
    // Removal runs on the main looper. clearing stays true until the callback has also wiped web
    // storage.
    new Handler(Looper.getMainLooper()).post(() -> CookieManager.getInstance().removeAllCookies(processed -> {
      CookieManager.getInstance().flush(); // cookie removal completes asynchronously
      WebStorage.getInstance().deleteAllData();
      clearing = false;
    }));
  }

  /** Pre-fills the first collection page and the deck/pool workspace caches, at most every 30 minutes. */
  static void warm(Context context) {
    long user = ApiClient.userId();
    // Zero means no signed-in user.
    if (user == 0) return;
    SharedPreferences prefs = NativeSync.store(context, user);
    long now = System.currentTimeMillis();
    // 30 minutes is 1,800,000 ms.
    if (now - prefs.getLong("web_cache_warmed", 0) < 30 * 60 * 1000) return;
    try {
      // Seed the first default-name unfiltered Collection cache entry.
      JSONObject cards = ApiClient.collection("", 1, "name");
      context.getSharedPreferences("collection_" + user, Context.MODE_PRIVATE)
        .edit().putString("|name|1",
          new JSONObject().put("stored_at", now).put("data", cards).toString())
        .commit();
      for (String type : new String[] {"deck", "pool"}) {
        JSONObject data = ApiClient.request(type.equals("deck") ? "/api/decks" : "/api/pools", null);
        prefs.edit().putString("workspace_" + type + "_0",
          new JSONObject().put("time", now).put("data", data).toString()).commit();
      }
      // Written only after every fetch succeeds, so a failure retries on the next call.
      prefs.edit().putLong("web_cache_warmed", now).commit();
    } catch (Exception ignored) {} // best effort; failures are ignored
  }
}
