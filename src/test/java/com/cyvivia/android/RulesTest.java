/*
 * Checks the refusal and failure paths: migration archive validation messages, NativeSync's stops
 * and its queue kept on errors, ApiClient's error texts and sign-in rollback, and
 * NativeWebTransfer's failure messages. Each refusal is matched by its exact message text.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.cyvivia.stub.ApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** MigrationData.validate, NativeSync's stops, ApiClient's errors and rollback, NativeWebTransfer's failures. */
public class RulesTest extends AppHarness {
  /**
   * validate takes a File, so the archive bytes go to a temporary file.
   */
  static File zip(JSONObject preferences) throws Exception {
    File file = File.createTempFile("migration", ".zip");
    Files.write(file.toPath(), MigrationTest.archive(preferences));
    return file;
  }

  static void refused(String expected, JSONObject preferences) throws Exception {
    Exception failure = assertThrows(Exception.class, () -> MigrationData.validate(zip(preferences)));
    assertEquals(expected, failure.getMessage());
  }

  static JSONObject section(String name, String key, JSONObject value) throws Exception {
    return new JSONObject().put(name, new JSONObject().put(key, value));
  }

  /**
   * Refused cases: the secure_session and app_updates files, a path-like file name, an Integer of
   * 2^31, a Long of 3.5, a non-string set member, the unknown Double type and a queue entry
   * without operation_id.
   */
  @Test public void migrationArchivesAreCheckedBeforeAnythingIsWritten() throws Exception {
    assertEquals(3, MigrationData.validate(zip(MigrationTest.preferences())).length());
    refused("Invalid private preferences", section("secure_session", "session", MigrationTest.value("String", "{}")));
    refused("Invalid private preferences", section("app_updates", "restore_pending", MigrationTest.value("Boolean", true)));
    refused("Invalid private preferences", section("../shared", "x", MigrationTest.value("String", "")));
    refused("Integer out of range", section("s", "n", MigrationTest.value("Integer", 2147483648L)));
    refused("Invalid integer value", section("s", "n", MigrationTest.value("Long", 3.5)));
    refused("Invalid set member", section("s", "n", MigrationTest.value("set", new JSONArray().put(1))));
    refused("Unknown preference type", section("s", "n", MigrationTest.value("Double", 1.5)));
    refused("Pending entry has no retry identity", section("native_work_3", "queue", MigrationTest.value("String", "[{\"quantity\":1}]")));
    // new JSONArray(new String[201]) gives a history of 201 null entries, which validation
    // refuses.
    refused("Invalid game history", section("war_room_local_v1", "session", MigrationTest.value("String", MigrationTest.game().put("history", new JSONArray(new String[201])).toString())));
    // An entry whose name climbs out of "files/" is refused as an IOException before anything is
    // written.
    File traversal = File.createTempFile("migration", ".zip");
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(traversal))) {
      out.putNextEntry(new java.util.zip.ZipEntry("files/../secure.xml"));
    }
    assertEquals("Invalid archive path", assertThrows(IOException.class, () -> MigrationData.validate(traversal)).getMessage());
  }

  /**
   * Without an account, enqueue throws and sync returns a message.
   */
  @Test public void syncNeedsAnAccountKeepsUnreadableQueuesAndKeepsItemsOnOtherErrors() throws Exception {
    assertEquals("Sign in first", assertThrows(Exception.class, () -> NativeSync.enqueue(app(), new JSONObject())).getMessage());
    assertEquals("Sign in before synchronizing.", NativeSync.sync(app()));
    long user = signIn();
    NativeSync.store(app(), user).edit().putString("queue", "[{broken").commit();
    // An unreadable queue makes enqueue throw and leaves the raw text untouched instead of
    // replacing it.
    assertThrows(IllegalStateException.class, () -> NativeSync.enqueue(app(), new JSONObject()));
    assertEquals("[{broken", NativeSync.store(app(), user).getString("queue", null));
    NativeSync.store(app(), user).edit().remove("queue").commit();
    NativeSync.enqueue(app(), SyncTest.addition(SyncTest.printing("Plains"), 1, 0, "Porch"));
    ApiServer.stop();
    // A network failure throws and keeps the pending item.
    try { assertThrows(IOException.class, () -> NativeSync.sync(app())); }
    finally { ApiServer.start(); }
    assertEquals(1, NativeSync.pending(app(), user).length());
    String operation = NativeSync.pending(app(), user).getJSONObject(0).getString("operation_id");
    // The item is sent by hand first with its operation_id. The later sync still reports it, yet
    // the copy count stays 1, so a retried entry is not added twice.
    ApiClient.request("/api/inventory/offline-intake", NativeSync.pending(app(), user).getJSONObject(0));
    assertEquals("Synchronized 1 pending additions.", NativeSync.sync(app()));
    assertEquals(1, SyncTest.copies("plains", "Porch"));
    assertNotEquals("", operation);
  }

  @Test public void apiErrorsUseFixedTextsOrTheServersDetail() throws Exception {
    ApiClient.ApiError signedOut = assertThrows(ApiClient.ApiError.class, () -> ApiClient.request("/api/decks", null));
    assertEquals(401, signedOut.status);
    assertEquals("Sign in again to connect to your account.", signedOut.getMessage());
    signIn();
    assertEquals("Deck not found.", assertThrows(ApiClient.ApiError.class, () -> ApiClient.request("/api/decks/999999", null)).getMessage());
    // Paths outside /api/ and paths with a newline are refused as IOException before any request
    // is made.
    assertEquals("Invalid route", assertThrows(IOException.class, () -> ApiClient.request("/static/app.js", null)).getMessage());
    assertEquals("Invalid route", assertThrows(IOException.class, () -> ApiClient.request("/api/decks\nHost: x", null)).getMessage());
  }

  /**
   * A failed sign-in or a rejected web session leaves the user, token and session as they were.
   * Signing in as another account empties the first user's collection preferences.
   */
  @Test public void aFailedSignInKeepsTheSessionAndAnotherAccountClearsTheFirstOnesData() throws Exception {
    long first = signIn();
    String token = ApiClient.nativeToken();
    app().getSharedPreferences("collection_" + first, Context.MODE_PRIVATE).edit().putString("|name|1", "{}").commit();
    String second = account();
    assertThrows(ApiClient.ApiError.class, () -> ApiClient.signIn(second, "wrong"));
    assertEquals(first, ApiClient.userId());
    assertEquals(token, ApiClient.nativeToken());
    assertEquals(first, ApiClient.request("/api/auth/me", null).getLong("id"));
    assertThrows(IOException.class, () -> ApiClient.adoptWebSession("short"));
    assertEquals(first, ApiClient.userId());
    ApiClient.signIn(second, PASSWORD);
    assertNotEquals(first, ApiClient.userId());
    assertTrue(app().getSharedPreferences("collection_" + first, Context.MODE_PRIVATE).getAll().isEmpty());
  }

  /**
   * Records callbacks in order. Successes are prefixed "done:" so they can be told apart from
   * failure messages.
   */
  static final class Outcome implements NativeWebTransfer.Result {
    final List<String> seen = new ArrayList<>();
    @Override public void done(String data) { seen.add("done:" + data); }
    @Override public void failed(String message) { seen.add(message); }
  }

  /**
   * A transfer starts only on a page from the origin and one runs at a time. The page is polled
   * with JavaScript: "null" means not ready, then a JSON-quoted status arrives, then the slices of
   * text.
   */
  @Test public void webTransfersFailCleanly() throws Exception {
    WebView web = new WebView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
    NativeWebTransfer transfer = new NativeWebTransfer(web);
    Outcome outcome = new Outcome();
    transfer.start("1", outcome);
    assertEquals("Untrusted page.", outcome.seen.get(0));
    web.loadUrl(WorkspacePolicy.ORIGIN + "/");
    transfer.start("1", outcome);
    transfer.start("2", outcome);
    assertEquals("Another file operation is still in progress.", outcome.seen.get(1));
    // The "null" answer makes the transfer evaluate again, and that later callback receives the
    // status.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"state\":\"error\"}"));
    assertEquals("Could not prepare this file.", outcome.seen.get(2));
    transfer.start("3", outcome);
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    // 30,000,000 characters is over the size the transfer accepts.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"state\":\"ready\",\"length\":30000000}"));
    assertEquals("File is too large to transfer safely.", outcome.seen.get(3));
    transfer.start("4", outcome);
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"state\":\"ready\",\"length\":5}"));
    // An empty slice where 5 characters were announced ends the transfer as interrupted.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(""));
    assertEquals("File transfer was interrupted.", outcome.seen.get(4));
    transfer.start("5", outcome);
    transfer.cancel();
    assertEquals("File operation cancelled because the page changed.", outcome.seen.get(5));
    transfer.start("6", outcome);
    pageAnswers(web, "x".repeat(50000));
    assertEquals("done:" + "x".repeat(50000), outcome.seen.get(6));
    // A slice that arrives after its transfer was cancelled is not taken into the next transfer.
    transfer.start("7", outcome);
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"state\":\"ready\",\"length\":3}"));
    ValueCallback<String> lateSlice = shadowOf(web).getLastEvaluatedJavascriptCallback();
    transfer.cancel();
    transfer.start("8", outcome);
    // The late slice belongs to cancelled transfer 7 and is dropped, so transfer 8 completes with
    // "new" only.
    lateSlice.onReceiveValue(JSONObject.quote("old"));
    pageAnswers(web, "new");
    assertEquals(List.of("File operation cancelled because the page changed.", "done:new"), outcome.seen.subList(7, outcome.seen.size()));
  }
}
