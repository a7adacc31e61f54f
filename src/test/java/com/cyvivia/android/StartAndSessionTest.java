/*
 * Checks the app's entry and session paths end to end under Robolectric: the launcher forwarding a
 * path to the web workspace, adoption of a web session cookie into the native session and
 * detachment when it disappears, the legacy email sign-in form, sign-out from the side menu wiping
 * per-account device data, the side menu's routes and local tools, and the guided-builder launcher
 * shortcut. Most tests check the next started intent, cookies, preferences and the secure session
 * store rather than page content. workspace() is also used by WebWorkspaceTest to open a workspace
 * at a given path.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Start, web and native sign-in, sign-out, the side menu, the guided builder. */
public class StartAndSessionTest extends AppHarness {
  /**
   * Runs the full create, start and resume lifecycle with the "path" extra, so callers can inspect
   * the activity's WebView as soon as this returns.
   */
  static WebWorkspaceActivity workspace(String path) {
    return Robolectric.buildActivity(WebWorkspaceActivity.class, new Intent(app(), WebWorkspaceActivity.class).putExtra("path", path)).setup().get();
  }

  /**
   * A signed-in launch never shows its own screen: MainActivity finishes and forwards the
   * dashboard path. A workspace built from that exact intent loads the path under the trusted
   * origin, with the native token already in the session cookie so the page opens signed in.
   */
  @Test public void launcherHandsOffToTheSeededDashboard() throws Exception {
    signIn();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    assertTrue(main.isFinishing());
    Intent next = nextStarted(main);
    assertEquals("/?view=dashboard", next.getStringExtra("path"));
    WebWorkspaceActivity web = Robolectric.buildActivity(WebWorkspaceActivity.class, next).setup().get();
    // Runs the main-looper work queued during setup, so the page load and the cookie write have
    // happened before the checks.
    idle();
    assertEquals(WorkspacePolicy.ORIGIN + "/?view=dashboard", shadowOf(webView(web)).getLastLoadedUrl());
    assertTrue(CookieManager.getInstance().getCookie(WorkspacePolicy.ORIGIN).contains("mtgcc_session=" + ApiClient.nativeToken()));
  }

  /**
   * The reverse direction: with the native side detached but the session cookie present, opening a
   * workspace adopts the cookie's account and warms that account's caches. Clearing every cookie
   * then signs the native side out but leaves the workspace open.
   */
  @Test public void webSessionCookieIsAdoptedAndItsRemovalDetaches() throws Exception {
    long user = signIn();
    String token = ApiClient.nativeToken();
    // Detaching first means a later match between userId() and user can only come from adopting
    // the cookie set next.
    ApiClient.detachWebSession();
    CookieManager.getInstance().setCookie(WorkspacePolicy.ORIGIN, "mtgcc_session=" + token);
    WebWorkspaceActivity web = workspace("/?view=decks");
    await(() -> ApiClient.userId() == user);
    // The warmed-cache marker goes into that account's own sync store. The collection preferences
    // and the workspace deck entry checked next are keyed by the same account id.
    await(() -> NativeSync.store(app(), user).contains("web_cache_warmed"));
    assertTrue(app().getSharedPreferences("collection_" + user, Context.MODE_PRIVATE).contains("|name|1"));
    assertTrue(NativeSync.store(app(), user).contains("workspace_deck_0"));
    CookieManager.getInstance().removeAllCookies(null);
    // Moves the main looper's clock forward 1.6 seconds so delayed callbacks posted by the
    // workspace run. The detach is expected within that window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    assertEquals(0, ApiClient.userId());
    assertFalse(web.isFinishing());
  }

  /**
   * The offline_home extra keeps MainActivity on its own welcome form instead of forwarding, so
   * the legacy sign-in can be driven by hand. A wrong password shows the server's message as sent.
   * The right password switches the native account, forwards to the dashboard and leaves the web
   * token equal to the native one.
   */
  @Test public void legacyWelcomeSignsInAndShowsTheServersAnswer() throws Exception {
    long first = signIn();
    // The first account's web cookie is left in place, so the later token equality shows the new
    // sign-in carried over its own token.
    CookieManager.getInstance().setCookie(WorkspacePolicy.ORIGIN, ApiClient.webCookie());
    String email = account();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("offline_home", true)).setup().get();
    type(main, "Email", email);
    type(main, "Password", "wrong");
    click(main, "Sign in");
    awaitText(main, "Email or password is incorrect.");
    type(main, "Password", PASSWORD);
    click(main, "Sign in");
    // Waits for a change of id rather than for a value, because the new account's id is only known
    // once the server answers.
    await(() -> ApiClient.userId() != first);
    await(() -> shadowOf(main).peekNextStartedActivity() != null);
    assertEquals("/?view=dashboard", nextStarted(main).getStringExtra("path"));
    // The secure session store keeps the server's user object, so its email shows the new account
    // was persisted and not only held in memory.
    assertEquals(email, SecureSession.load(app()).getJSONObject("user").getString("email"));
    long second = ApiClient.userId();
    assertEquals(ApiClient.nativeToken(), WebSession.token());
    // Online, a fresh workspace whose web cookie matches the native session warms that account's caches.
    ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    // NetworkCapabilities has no public constructor, so the shadow factory builds one and its
    // shadow adds the internet capability.
    NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
    workspace("/");
    await(() -> NativeSync.store(app(), second).contains("web_cache_warmed"));
    // Warming the caches must not switch accounts: the native user is still the one signed in
    // above.
    assertEquals(second, ApiClient.userId());
  }

  /**
   * Sign-out confirmed from the menu must remove the account's sync store contents, its photo
   * file, the secure session and the web cookie, then return to the dashboard path signed out.
   */
  @Test public void signOutFromTheMenuClearsTheAccountsDeviceData() throws Exception {
    long user = signIn();
    // commit() writes synchronously, so the store is non-empty before sign-out and the isEmpty
    // check below shows it was cleared.
    NativeSync.store(app(), user).edit().putString("queue", "[]").commit();
    // The file name starts with the account id, the form the sign-out is checked to remove.
    File photo = new File(app().getFilesDir(), user + "_photo.jpg");
    assertTrue(photo.createNewFile());
    WebWorkspaceActivity web = workspace("/?view=pools");
    click(web, "Menu");
    clickInDialog("Sign out");
    // The menu item opens a confirmation dialog, and only its positive button signs out.
    press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
    await(() -> ApiClient.userId() == 0);
    await(() -> shadowOf(web).peekNextStartedActivity() != null);
    assertEquals("/?view=dashboard", nextStarted(web).getStringExtra("path"));
    assertTrue(NativeSync.store(app(), user).getAll().isEmpty());
    assertFalse(photo.exists());
    assertEquals(null, SecureSession.load(app()));
    // The cookie is awaited separately because the cookie clear may finish later than the native
    // sign-out.
    await(() -> CookieManager.getInstance().getCookie(WorkspacePolicy.ORIGIN) == null);
  }

  /**
   * Runs the side menu signed out and then signed in. A route item forwards an in-app path, and
   * the support item leaves the app with a VIEW intent. In the local tools list, item 0 needs an
   * account, item 2 opens the War Room and item 4 opens the pending-additions screen once signed
   * in.
   */
  @Test public void sideMenuOpensRoutesLinksAndLocalTools() throws Exception {
    WebWorkspaceActivity web = workspace("/");
    click(web, "Menu");
    clickInDialog("My Collection");
    assertEquals("/?view=inventory", nextStarted(web).getStringExtra("path"));
    click(web, "Menu");
    clickInDialog("Support B.E.A.R.");
    Intent outside = nextStarted(web);
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("https://bigeasyanimalrescue.org/ways-to-give/", outside.getDataString());
    click(web, "Menu");
    clickInDialog("Offline & local tools");
    // Signed out, item 0 only shows a toast, which the idle() below lets appear.
    shadowOf(dialog()).clickOnItem(0);
    idle();
    assertEquals("Sign into your account to access its private saved work.", ShadowToast.getTextOfLatestToast());
    click(web, "Menu");
    clickInDialog("Offline & local tools");
    shadowOf(dialog()).clickOnItem(2);
    assertEquals(WarRoomActivity.class.getName(), nextStarted(web).getComponent().getClassName());
    // Signs in without rebuilding the workspace; the menu opened next belongs to the same
    // activity.
    signIn();
    click(web, "Menu");
    clickInDialog("Offline & local tools");
    shadowOf(dialog()).clickOnItem(4);
    assertEquals(PendingActivity.class.getName(), nextStarted(web).getComponent().getClassName());
  }

  @Test public void guidedBuilderOpensTheBuilderRouteAndCloses() throws Exception {
    // The launcher reads the static shortcut from the launcher activity's meta-data and starts its intent.
    ActivityInfo launcher = app().getPackageManager().getActivityInfo(new ComponentName(app(), MainActivity.class), PackageManager.GET_META_DATA);
    // The shortcut XML's resource id comes from the launcher's meta-data, so this follows whatever
    // file the manifest points to.
    XmlResourceParser xml = app().getResources().getXml(launcher.metaData.getInt("android.app.shortcuts"));
    String android = "http://schemas.android.com/apk/res/android";
    // The empty loop body skips parser events until the first shortcut start tag, so only the
    // first listed shortcut and the first intent after it are read.
    while (xml.next() != XmlResourceParser.START_TAG || !xml.getName().equals("shortcut")) { }
    // The short label is a string resource reference, so it is resolved through getString before
    // the comparison.
    assertEquals("Guided builder", app().getString(xml.getAttributeResourceValue(android, "shortcutShortLabel", 0)));
    while (xml.next() != XmlResourceParser.START_TAG || !xml.getName().equals("intent")) { }
    // Rebuilds the intent from the XML's action, target package and target class, the same fields
    // the launcher would use.
    Intent shortcut = new Intent(xml.getAttributeValue(android, "action")).setClassName(xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"));
    // The class to start comes from the XML, so this runs whichever activity the shortcut names;
    // the only check is that it is an Activity subclass.
    Activity builder = Robolectric.buildActivity(Class.forName(shortcut.getComponent().getClassName()).asSubclass(Activity.class), shortcut).setup().get();
    assertTrue(builder.isFinishing());
    Intent next = nextStarted(builder);
    assertEquals("/?view=inventory&collectionMode=builder", next.getStringExtra("path"));
    // Only the CLEAR_TOP bit is checked, so other flags may also be set.
    assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }
}
