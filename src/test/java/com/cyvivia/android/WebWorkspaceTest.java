/*
 * Tests the workspace WebView's glue by calling the clients it installs directly, as the WebView
 * would. Covered: link and popup routing by origin, downloads saved through the document picker,
 * the page's file chooser, camera permission requests, the offline banner and back handling,
 * saving and restoring page storage around an update, and the daily update check. request() and
 * Camera build the framework request objects these callbacks take. saveTo finishes an export the
 * activity starts, and SyncTest reuses it.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.cyvivia.stub.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Links and popups, exports, file chooser, camera permission, offline banner, web work, updates. */
public class WebWorkspaceTest extends AppHarness {
  /**
   * A top-frame GET with no headers and no redirect; gesture sets whether a user tap is reported.
   */
  static WebResourceRequest request(String url, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Waits for the activity to ask for a document to be created. It answers with a fresh content
   * URI registered to an in-memory stream, then returns the bytes once something is written. The
   * nanoTime suffix gives every export its own URI and stream.
   */
  static ByteArrayOutputStream saveTo(Activity activity) throws Exception {
    await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    Uri destination = Uri.parse("content://com.android.externalstorage.documents/document/export-" + System.nanoTime());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(destination, out);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(destination));
    // Writing may finish after the result is delivered, hence the wait for output. An export of
    // zero bytes never satisfies this wait.
    await(() -> out.size() > 0);
    return out;
  }

  /**
   * An outside URL is claimed by the client (true) and handed to another app as a VIEW intent. A
   * trusted-origin URL returns false, so the WebView loads it itself. A popup gets a fresh
   * WebView, and when that starts loading a trusted page, its path and query, percent escapes
   * kept, open a new workspace marked as a popup.
   */
  @Test public void untrustedLinksOpenOutsideAndTrustedPopupsOpenAnInstance() {
    WebWorkspaceActivity activity = StartAndSessionTest.workspace("/");
    WebView web = webView(activity);
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://evil.example/offer", true)));
    assertEquals("https://evil.example/offer", nextStarted(activity).getDataString());
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(WorkspacePolicy.ORIGIN + "/?view=decks", true)));
    // onCreateWindow passes the new WebView back through the message's WebViewTransport, which the
    // test builds itself so it can read the WebView out.
    Message message = Message.obtain(new Handler(Looper.getMainLooper()));
    message.obj = web.new WebViewTransport();
    assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
    WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
    shadowOf(popup).getWebViewClient().onPageStarted(popup, WorkspacePolicy.ORIGIN + "/decks/7?tab=list&x=%20", null);
    Intent opened = nextStarted(activity);
    assertEquals("/decks/7?tab=list&x=%20", opened.getStringExtra("path"));
    assertTrue(opened.getBooleanExtra("popup", false));
  }

  /**
   * Covers four kinds of download. A same-origin URL is fetched with the web cookie and saved. A
   * blob URL is read by the page and returned as Base64. A foreign URL is refused with a message,
   * and an APK on the trusted origin leads to the update dialog.
   */
  @Test public void exportsAreFetchedWithTheWebCookieAndSaved() throws Exception {
    signIn();
    WebWorkspaceActivity activity = StartAndSessionTest.workspace("/?view=decks");
    WebView web = webView(activity);
    shadowOf(web).getDownloadListener().onDownloadStart(WorkspacePolicy.ORIGIN + "/api/formats", "agent", "attachment; filename=formats.json", "application/json", 10);
    assertTrue(saveTo(activity).toString("UTF-8").contains("\"commander\""));
    shadowOf(web).getDownloadListener().onDownloadStart("blob:" + WorkspacePolicy.ORIGIN + "/5d1c", "agent", null, "text/csv", 7);
    // The page's answer is Base64 without line breaks, decoded back into the CSV saved next.
    pageAnswers(web, Base64.encodeToString("a,b\n1,2".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    assertEquals("a,b\n1,2", saveTo(activity).toString("UTF-8"));
    shadowOf(web).getDownloadListener().onDownloadStart("https://evil.example/list.csv", "agent", null, "text/csv", 7);
    assertTrue(text(activity).contains("This download is not from MTG Command."));
    shadowOf(web).getDownloadListener().onDownloadStart(WorkspacePolicy.ORIGIN + "/downloads/app.apk", "agent", null, "application/vnd.android.package-archive", 7);
    await(() -> showing("Update available"));
  }

  /**
   * The accept type goes into the picker intent. A picked content URI reaches the page callback as
   * a one-element array, and a cancel answers with null.
   */
  @Test public void fileChooserHandsContentUrisToThePageAndNullOnCancel() throws Exception {
    WebWorkspaceActivity activity = StartAndSessionTest.workspace("/");
    WebView web = webView(activity);
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"text/csv"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      // The picker type checked below is therefore set by the activity, not taken from these
      // params.
      @Override public Intent createIntent() { return null; }
    };
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("text/csv", picker.intent.getType());
    Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/12");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, answers.get(0));
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(answers.get(1));
  }

  /**
   * Records the activity's answer as "granted" or "denied", and stays empty if neither method is
   * called.
   */
  static final class Camera extends PermissionRequest {
    final String origin; String answer = "";
    Camera(String origin) { this.origin = origin; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
    @Override public void grant(String[] resources) { answer = "granted"; }
    @Override public void deny() { answer = "denied"; }
  }

  /**
   * The app already holds the camera permission. A request from the trusted origin is granted and
   * one from another origin is denied. idle() lets answers posted to the main thread run.
   */
  @Test public void cameraIsGrantedOnlyToTheTrustedOrigin() {
    shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    WebWorkspaceActivity activity = StartAndSessionTest.workspace("/scanner");
    WebView web = webView(activity);
    Camera trusted = new Camera(WorkspacePolicy.ORIGIN + "/"), other = new Camera("https://evil.example/");
    shadowOf(web).getWebChromeClient().onPermissionRequest(trusted);
    shadowOf(web).getWebChromeClient().onPermissionRequest(other);
    idle();
    assertEquals("granted", trusted.answer);
    assertEquals("denied", other.answer);
  }

  /** The system back key, pressed and released. */
  static void backKey(Activity activity) {
    // Sends both down and up, so back handling that acts on either one fires.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle();
  }

  /**
   * Losing the network shows the offline banner; Retry hides it and reloads once. With history,
   * the on-screen Back and the system key both go back, 2 calls in all. Without history, the
   * system key asks before closing, the negative button keeps the activity, and the on-screen Back
   * with the positive button finishes it.
   */
  @Test public void offlineBannerRetriesAndBackAsksBeforeClosing() {
    WebWorkspaceActivity activity = StartAndSessionTest.workspace("/");
    WebView web = webView(activity);
    ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setDefaultNetworkActive(false);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    // Calls onLost on each registered callback by hand, so the activity hears of the change.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onLost(null);
    idle();
    assertTrue(text(activity).contains("Offline — your saved work remains on this device. Local tools are available."));
    click(activity, "Retry");
    assertFalse(text(activity).contains("Offline —"));
    assertEquals(1, shadowOf(web).getReloadInvocations());
    shadowOf(web).setCanGoBack(true);
    click(activity, "Back");
    backKey(activity);
    assertEquals(2, shadowOf(web).getGoBackInvocations());
    shadowOf(web).setCanGoBack(false);
    backKey(activity);
    assertEquals("Close MTG Command? Your saved local work will remain on this device.", message(dialog()));
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());
    click(activity, "Back");
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  /**
   * preserveForUpdate evaluates a script that reads localStorage. The page's JSON answer is saved
   * to web-workspace-recovery.json with source version 18 and the account id, and only then is the
   * callback run. A later workspace whose file reads version 17 evaluates, on page finish, a
   * script holding the saved JSON and a getItem(key) null check. Once the page reports success, 18
   * is stored as restored_version.
   */
  @Test public void webWorkIsPreservedBeforeAnUpdateAndRestoredAfterIt() throws Exception {
    long user = signIn();
    WebWorkspaceActivity activity = StartAndSessionTest.workspace("/");
    WebView web = webView(activity);
    AtomicBoolean ready = new AtomicBoolean();
    activity.preserveForUpdate(() -> ready.set(true));
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("localStorage"));
    pageAnswers(web, "{\"deck-draft\":\"4 Forest\"}");
    assertTrue(ready.get());
    JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app().getFilesDir(), "web-workspace-recovery.json").toPath()), StandardCharsets.UTF_8));
    assertEquals(18, saved.getInt("source_version"));
    assertEquals(user, saved.getLong("account_id"));
    assertEquals("4 Forest", saved.getJSONObject("data").getString("deck-draft"));

    saved.put("source_version", 17);
    Files.write(new File(app().getFilesDir(), "web-workspace-recovery.json").toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
    WebWorkspaceActivity updated = StartAndSessionTest.workspace("/");
    WebView page = webView(updated);
    shadowOf(page).getWebViewClient().onPageFinished(page, WorkspacePolicy.ORIGIN + "/");
    String script = shadowOf(page).getLastEvaluatedJavascript();
    assertTrue(script.contains("{\"deck-draft\":\"4 Forest\"}") && script.contains("getItem(key) === null"));
    pageAnswers(page, "{\"restored\":1}");
    assertEquals(18, app().getSharedPreferences("web_workspace_recovery", Context.MODE_PRIVATE).getInt("restored_version", 0));
  }

  /**
   * With the update preferences cleared, the first workspace offers the update. A second workspace
   * opened the same day adds no dialog, which is checked by counting shown dialogs. Accepting
   * starts a view of the release APK. When the release's version code equals the installed one,
   * the menu check reports the app as up to date.
   */
  @Test public void updateCheckOffersTheUpdateOnceADayAndSaysWhenUpToDate() throws Exception {
    app().getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit().clear().commit();
    WebWorkspaceActivity activity = StartAndSessionTest.workspace("/");
    await(() -> dialog() != null);
    int shown = ShadowAlertDialog.getShownDialogs().size();
    StartAndSessionTest.workspace("/");
    // Submitting an empty task and waiting for it lets update work queued before it run first,
    // before the dialog count is compared.
    AppUpdates.WORK.submit(() -> { }).get();
    idle();
    assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    // Accepting first asks the page for its saved work, as in the preserve test; the empty answer
    // lets the APK intent follow.
    pageAnswers(webView(activity), "{}");
    assertEquals(WorkspacePolicy.ORIGIN + "/downloads/mtg-command-0.12.3.apk", nextStarted(activity).getDataString());
    JSONObject release = ApiServer.release;
    // Swaps the stub's release for a copy carrying the app's own version code; finally puts the
    // original back for later tests.
    ApiServer.release = new JSONObject(release.toString()).put("version_code", BuildConfig.VERSION_CODE);
    try {
      click(activity, "Menu");
      clickInDialog("Check app updates");
      await(() -> ("MTG Command " + BuildConfig.VERSION_NAME + " is up to date.").equals(ShadowToast.getTextOfLatestToast()));
    } finally { ApiServer.release = release; }
  }
}
