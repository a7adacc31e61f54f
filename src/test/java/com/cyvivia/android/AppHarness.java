/*
 * Base for the Robolectric tests. Before each test it ensures the stub API server runs, resets the
 * web session state, reinitializes ApiClient and marks today's update check done. Background work
 * on AppUpdates.WORK runs on real threads, so await and awaitText spin the main looper until a
 * screen condition holds. The other helpers make accounts, walk view trees to find, read, click
 * and fill controls by text or hint, inspect the latest dialog through shadows, answer the page's
 * JavaScript and draw card photos.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvivia.stub.ApiServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the API stand-in once per JVM and plays the user's and the other apps' parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
  /**
   * Every account created here shares this password, so signIn can use it without tracking it per
   * test.
   */
  static final String PASSWORD = "pass-phrase-1";

  @Before public void resetApp() throws Exception {
    ApiServer.start();
    ApiClient.detachWebSession();
    // The web session is detached and clearing reset before ApiClient.initialize, so each test
    // starts from the same signed-out state.
    WebSession.clearing = false;
    ApiClient.initialize(app());
    // The automatic update check counts as done today, so only the tests about it see its dialog.
    app().getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit().putLong("checked_at", System.currentTimeMillis()).commit();
  }

  static Application app() { return RuntimeEnvironment.getApplication(); }

  /** A new account on the stand-in, holding its own starting collection. */
  static String account() throws Exception {
    // The server lives for the whole JVM, so a random address keeps each test's account and data
    // apart from earlier tests.
    String email = "user-" + UUID.randomUUID() + "@cyvivia.test";
    ApiServer.addUser(email, PASSWORD);
    return email;
  }

  static long signIn() throws Exception {
    ApiClient.signIn(account(), PASSWORD);
    return ApiClient.userId();
  }

  /**
   * Runs tasks already posted to the main looper, such as runOnUiThread results.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper until the condition holds, while background work goes on. */
  static void await(BooleanSupplier condition) throws Exception {
    // The condition is checked after each idle for up to 20 s. The 20 ms sleep lets worker threads
    // progress. On timeout fail throws an AssertionError.
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("Timed out waiting");
  }

  static String text(View view) {
    StringBuilder out = new StringBuilder();
    // A view that is not visible hides its whole subtree. EditText is a TextView, so typed
    // contents are included but hints are not.
    if (view.getVisibility() == View.VISIBLE) {
      if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
      if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
    }
    return out.toString();
  }

  static String text(Activity activity) { return text(activity.getWindow().getDecorView()); }

  static void awaitText(Activity activity, String expected) throws Exception {
    // The timeout is rethrown with the whole visible screen text to show what was there instead.
    try { await(() -> text(activity).contains(expected)); }
    catch (AssertionError timeout) { throw new AssertionError("Screen lacks \"" + expected + "\":\n" + text(activity)); }
  }

  static <T extends View> T find(View root, Class<T> type, String label) {
    // Depth-first search in layout order. A null label matches the first view of the type.
    // Otherwise a TextView's text or hint must equal the label exactly.
    if (type.isInstance(root) && (label == null || (root instanceof TextView && (((TextView) root).getText().toString().equals(label) || label.equals(String.valueOf(((TextView) root).getHint())))))) return type.cast(root);
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      T found = find(((ViewGroup) root).getChildAt(i), type, label);
      if (found != null) return found;
    }
    return null;
  }

  static void click(View root, String label) {
    // A Button is tried first, so it wins over a plain label with the same text found earlier in
    // the tree.
    TextView view = find(root, Button.class, label);
    if (view == null) view = find(root, TextView.class, label);
    assertNotNull("No control " + label + " in:\n" + text(root), view);
    view.performClick();
    // Idles after the click so handlers' posted UI work has run before the test looks.
    idle();
  }

  static void click(Activity activity, String label) { click(activity.getWindow().getDecorView(), label); }

  static void type(Activity activity, String hint, String value) {
    EditText field = find(activity.getWindow().getDecorView(), EditText.class, hint);
    assertNotNull("No field " + hint, field);
    field.setText(value);
  }

  /**
   * Returns the latest alert shown, even if it was dismissed. Tests compare instances to detect
   * that a new one appeared.
   */
  static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  static boolean showing(String title) { return dialog() != null && title.contentEquals(shadowOf(dialog()).getTitle()); }

  static String message(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getMessage()); }

  /**
   * which is a dialog button constant such as AlertDialog.BUTTON_POSITIVE.
   */
  static void press(AlertDialog dialog, int which) { dialog.getButton(which).performClick(); idle(); }

  /** Clicks a control in the latest plain dialog, such as the side menu. */
  static void clickInDialog(String label) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    click(dialog.getWindow().getDecorView(), label);
  }

  static Intent nextStarted(Activity activity) {
    Intent next = shadowOf(activity).getNextStartedActivity();
    // Falls back to the application's record for starts made through the application context.
    return next != null ? next : shadowOf(app()).getNextStartedActivity();
  }

  static WebView webView(Activity activity) { return find(activity.getWindow().getDecorView(), WebView.class, null); }

  /**
   * Plays the page's part of a NativeWebTransfer: the wrapped script resolves, the poll reports
   * the value ready, and the slices are read back.
   */
  static void pageAnswers(WebView web, String value) {
    // The first answer resolves the wrapped script. The callback is re-read after each idle so
    // every answer goes to the most recent evaluation.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    idle();
    // The status is JSON-quoted, as evaluateJavascript returns strings. For "abc" it reports
    // {"state":"ready","length":3}.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"state\":\"ready\",\"length\":" + value.length() + "}"));
    idle();
    // An empty value skips the slice read, since a length of 0 leaves nothing to fetch.
    if (!value.isEmpty()) shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(value));
    idle();
  }

  /** A JPEG photo of lines printed large, black on white, top to bottom. */
  static byte[] photo(String... lines) throws Exception {
    // Set before any AWT use, so drawing works without a display.
    System.setProperty("java.awt.headless", "true");
    // Each line gets 160 px plus a 60 px margin, so two lines make a 1000×380 image.
    BufferedImage image = new BufferedImage(1000, 160 * lines.length + 60, BufferedImage.TYPE_INT_RGB);
    Graphics2D canvas = image.createGraphics();
    canvas.setColor(Color.WHITE); canvas.fillRect(0, 0, image.getWidth(), image.getHeight());
    canvas.setColor(Color.BLACK); canvas.setFont(new Font("DejaVu Serif", Font.BOLD, 72));
    // Baselines fall at 140, 300, 460 and so on, 40 px from the left edge.
    for (int i = 0; i < lines.length; i++) canvas.drawString(lines[i], 40, 140 + 160 * i);
    canvas.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", out);
    return out.toByteArray();
  }
}
