/*
 * Drives the deck and pool screens end to end against the stub API server. Helpers create decks
 * and read lists through the HTTP API. Activities are built with Robolectric and operated by their
 * visible text, and results are checked both on screen and by reading the server again. Each test
 * signs in first. Steps within a test build on each other: a copy is made before the server is
 * stopped, and the editor saves a deck before forking it. Reordering the steps changes what the
 * later assertions see.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyvivia.stub.ApiServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Decks and pools, creating them, import and the deck editor. */
public class DecksTest extends AppHarness {
  /**
   * Creates a deck with ownership mode "any" and returns its server id. The import request runs
   * only for a non-empty list, so an empty list gives an empty deck with a single request. For
   * example, the two Bolt lines used below import as 4 + 4 = 8 cards.
   */
  static long deck(String name, String format, String list) throws Exception {
    long id = ApiClient.request("/api/decks", new JSONObject().put("name", name).put("format_key", format).put("ownership_mode", "any")).getLong("id");
    if (!list.isEmpty()) ApiClient.request("/api/decks/" + id + "/import", new JSONObject().put("text", list));
    return id;
  }

  /**
   * Returns the first item on the list route whose name starts with the prefix, scanning in the
   * server's order, or null when none matches. Callers chain getInt or getLong straight onto the
   * result, so a miss fails as a NullPointerException. Because the match is on a prefix, "Atraxa ·
   * " finds an imported deck whose full name carries a suffix.
   */
  static JSONObject named(String route, String prefix) throws Exception {
    JSONArray items = ApiClient.request(route, null).getJSONArray("items");
    for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("name").startsWith(prefix)) return items.getJSONObject(i);
    return null;
  }

  /**
   * Reads the current text of the EditText whose hint matches, searched from the window's decor
   * view with the inherited find helper.
   */
  static String field(Activity activity, String hint) { return find(activity.getWindow().getDecorView(), EditText.class, hint).getText().toString(); }

  /**
   * Covers the deck list, the deck view's validation notes, export, share, copy and the cached
   * list shown while the server is down.
   */
  @Test public void decksListOpenExportShareCopyAndSavedOffline() throws Exception {
    signIn();
    deck("Bolt deck", "modern", "4 Lightning Bolt (M10) 146\n4 Lightning Bolt (M11) 149");
    WorkspaceActivity activity = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
    awaitText(activity, "Bolt deck\nmodern · 8 cards");
    click(activity, "Bolt deck\nmodern · 8 cards");
    awaitText(activity, "8 cards · modern");
    // Both printings share a name, so 4 + 4 = 8 copies count against the limit of 4, and the 8
    // cards fall short of the 60 minimum.
    assertTrue(text(activity).contains("Needs attention: The main deck has 8 cards; at least 60 are needed."));
    assertTrue(text(activity).contains("Needs attention: Lightning Bolt: 8 copies; the limit is 4."));
    // Export keeps each printing on its own line under a "main" header and does not merge the two
    // Bolt lines.
    String list = "main\n4 Lightning Bolt (M10) 146\n4 Lightning Bolt (M11) 149";
    click(activity, "Export text file");
    assertEquals(list, WebWorkspaceTest.saveTo(activity).toString("UTF-8"));
    click(activity, "Share decklist");
    // The started intent carries the real send intent in EXTRA_INTENT, as a chooser does, and the
    // decklist is that inner intent's EXTRA_TEXT.
    assertEquals(list, ((Intent) nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    click(activity, "Make a copy");
    assertEquals("Bolt deck copy", ((EditText) shadowOf(dialog()).getView()).getText().toString());
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    awaitText(activity, "Bolt deck copy\n");
    // The copy holds all 8 cards on the server, not just the new name.
    assertEquals(8, named("/api/decks", "Bolt deck copy").getInt("decklist_count"));
    // Stopping the server after the list loaded online makes "All decks" fall back to its saved
    // version. The finally block restarts the server even if an assertion fails.
    ApiServer.stop();
    try {
      click(activity, "All decks");
      awaitText(activity, "Saved version — update unavailable. Changes require a connection.");
      assertTrue(text(activity).contains("Bolt deck\nmodern · 8 cards"));
    } finally { ApiServer.start(); }
  }

  /**
   * Creates a pool through the API, opens the native workspace from the web menu, checks how pool
   * cards are shown, and checks that the build action hands back to the web view.
   */
  @Test public void poolOpensAndBuildsInTheWorkspace() throws Exception {
    signIn();
    long pool = ApiClient.request("/api/pools", new JSONObject().put("name", "Prerelease").put("set_code", "DMU")).getLong("id");
    // The PUT sets the pool's cards to one entry: 2 copies of the printing looked up by
    // SyncTest.printing.
    ApiClient.put("/api/pools/" + pool, new JSONObject().put("cards", new JSONArray().put(new JSONObject().put("scryfall_id", SyncTest.printing("Serra Angel").getString("scryfall_id")).put("quantity", 2))));
    WebWorkspaceActivity web = StartAndSessionTest.workspace("/");
    click(web, "Menu");
    clickInDialog("Offline & local tools");
    // Item 6 of the offline tools list is the entry that starts the native workspace. The test
    // depends on that position.
    shadowOf(dialog()).clickOnItem(6);
    // The activity is built from the intent the web screen started, so it receives whatever extras
    // that menu item set.
    WorkspaceActivity activity = Robolectric.buildActivity(WorkspaceActivity.class, nextStarted(web)).setup().get();
    awaitText(activity, "Prerelease\nDMU · 2 cards");
    click(activity, "Prerelease\nDMU · 2 cards");
    awaitText(activity, "2 cards · event pool");
    assertTrue(text(activity).contains("2 × Serra Angel\nDMU #33 · pool\nCreature — Angel"));
    click(activity, "Build Sealed / Prerelease deck");
    assertEquals("/?view=pools", nextStarted(activity).getStringExtra("path"));
  }

  /**
   * Checks local validation before any request, format choice from the server list, and a pool's
   * set code limit and case. Each create is confirmed in a dialog and then opens the new item.
   */
  @Test public void createDeckWithServerFormatsAndPoolWithCheckedSetCode() throws Exception {
    signIn();
    CreateWorkspaceActivity activity = Robolectric.buildActivity(CreateWorkspaceActivity.class).setup().get();
    awaitText(activity, "Choose the format you intend to play.");
    click(activity, "Create deck");
    assertTrue(text(activity).contains("Use a name of 1–120 characters."));
    type(activity, "Name", "Pauper brew");
    Spinner format = find(activity.getWindow().getDecorView(), Spinner.class, null);
    // Position 9 of the server-supplied format list. The assertion below ties it to
    // pauper_commander, so a change in the server's order changes which key is picked.
    format.setSelection(9);
    click(activity, "Create deck");
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    // The editor is started only some time after confirmation, so the test polls for it instead of
    // reading it at once.
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent editor = nextStarted(activity);
    assertEquals(DeckEditorActivity.class.getName(), editor.getComponent().getClassName());
    // The editor's "deck" extra is the new id. A 0 from a missing extra would ask for a deck that
    // does not exist and throw ApiError.
    assertEquals("pauper_commander", ApiClient.request("/api/decks/" + editor.getLongExtra("deck", 0), null).getString("format_key"));

    CreateWorkspaceActivity pool = Robolectric.buildActivity(CreateWorkspaceActivity.class, new Intent(app(), CreateWorkspaceActivity.class).putExtra("pool", true)).setup().get();
    type(pool, "Name", "Cube night");
    // Eleven characters, one over the 10-character limit reported below.
    type(pool, "Set code (optional for mixed sets)", "abcdefghijk");
    click(pool, "Create pool");
    assertTrue(text(pool).contains("Set code must be at most 10 characters."));
    type(pool, "Set code (optional for mixed sets)", "mh3");
    click(pool, "Create pool");
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    await(() -> shadowOf(pool).peekNextStartedActivity() != null);
    Intent opened = nextStarted(pool);
    assertTrue(opened.getBooleanExtra("pool", false));
    // The set code is stored upper-cased: "mh3" becomes "MH3".
    assertEquals("MH3", named("/api/pools", "Cube night").getString("set_code"));
    assertEquals(named("/api/pools", "Cube night").getLong("id"), opened.getLongExtra("target", 0));
  }

  /**
   * Loads a decklist from a picked file, previews the exact printings and confirms. The deck that
   * results is saved under the typed name with a suffix.
   */
  @Test public void importPreviewsAndConfirmsADeckFromAnOpenedFile() throws Exception {
    long user = signIn();
    ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
    type(activity, "Deck / event name", "Atraxa");
    click(activity, "Open text file");
    // The dialog shown before the picker only lets its positive button act once its checkbox is
    // ticked.
    find(dialog().getWindow().getDecorView(), CheckBox.class, null).performClick();
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/atraxa.txt");
    // Registers the bytes with the shadow content resolver so the activity's read of the returned
    // Uri gets this text.
    shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("commander\n1 Atraxa, Praetors' Voice (C16) 28\n\nmain\n1 Sol Ring (C21) 263 *F*".getBytes(StandardCharsets.UTF_8)));
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    await(() -> field(activity, "One card per line: 2 Card Name (SET) 123").contains("Sol Ring"));
    // The draft is stored per user under "import_text" as soon as the file loads, before any
    // preview.
    assertTrue(NativeSync.store(app(), user).getString("import_text", "").contains("Atraxa"));
    click(activity, "Preview import");
    await(() -> showing("Review exact printings"));
    assertTrue(message(dialog()).contains("1 × Atraxa, Praetors' Voice (C16) #28 · commander"));
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    awaitText(activity, "Saved to your account. Target #");
    // One commander plus one Sol Ring gives 2 cards.
    assertEquals(2, named("/api/decks", "Atraxa · ").getInt("decklist_count"));
  }

  /**
   * Imports a pool, where repeated printings are summed. A draft edited after its preview is
   * refused until it is previewed again.
   */
  @Test public void poolImportSumsCopiesAndAChangedDraftIsRefused() throws Exception {
    signIn();
    ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
    // Position 1 of the target spinner selects a pool, as the pool route read below confirms.
    find(activity.getWindow().getDecorView(), Spinner.class, null).setSelection(1);
    type(activity, "Deck / event name", "League");
    type(activity, "One card per line: 2 Card Name (SET) 123", "2 Lightning Bolt (M10) 146\n3 lightning bolt (m10) 146\n1 Forest");
    click(activity, "Preview import");
    await(() -> showing("Review exact printings"));
    assertTrue(message(dialog()).contains("Lightning Bolt (M10) 146 ×3"));
    AlertDialog review = dialog();
    // Only the Forest count changes, from 1 to 2. Any edit between preview and confirm makes the
    // open review stale.
    type(activity, "One card per line: 2 Card Name (SET) 123", "2 Lightning Bolt (M10) 146\n3 lightning bolt (m10) 146\n2 Forest");
    press(review, AlertDialog.BUTTON_POSITIVE);
    assertTrue(text(activity).contains("Draft changed. Preview again."));
    click(activity, "Preview import");
    // dialog() keeps returning the stale review until the new preview shows, so the test waits for
    // a different instance.
    await(() -> dialog() != review);
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    awaitText(activity, "Saved to your account. Target #");
    JSONObject pool = ApiClient.request("/api/pools/" + named("/api/pools", "League · ").getLong("id"), null);
    // The lines match case-insensitively, so 2 + 3 Bolt merge into one row of 5. Add the 2 Forests
    // of the second draft and the pool holds 7 cards.
    assertEquals(7, pool.getInt("card_count"));
    assertEquals(5, pool.getJSONArray("cards").getJSONObject(0).getInt("quantity"));
  }

  /**
   * Covers the editor's preview, saving in place, saving a fork, optimizing a draft and reloading
   * from the server.
   */
  @Test public void deckEditorPreviewsSavesCopiesAndOptimizes() throws Exception {
    signIn();
    long id = deck("Burn", "modern", "4 Lightning Bolt (M10) 146");
    DeckEditorActivity activity = Robolectric.buildActivity(DeckEditorActivity.class, new Intent(app(), DeckEditorActivity.class).putExtra("deck", id)).setup().get();
    awaitText(activity, "Editing Burn.");
    assertEquals("main\n4 Lightning Bolt (M10) 146", field(activity, "Decklist"));
    type(activity, "Decklist", "main\n4 Lightning Bolt (M10) 146\n4 Counterspell (TMP) 57");
    click(activity, "Preview changes");
    await(() -> showing("Resolved decklist"));
    // The preview lists name and section only, without printing details.
    assertEquals("4 × Lightning Bolt · main\n4 × Counterspell · main\n", message(dialog()));
    click(activity, "Save current deck");
    await(() -> showing("Save current deck"));
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    awaitText(activity, "Saved Burn.");
    assertEquals(8, named("/api/decks", "Burn").getInt("decklist_count"));
    type(activity, "Name for a separate copy", "Burn fork");
    click(activity, "Save as another deck");
    await(() -> showing("Save separate deck"));
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    awaitText(activity, "Saved Burn fork.");
    assertEquals(8, named("/api/decks", "Burn fork").getInt("decklist_count"));

    type(activity, "Decklist", "3 Lightning Bolt\n3 Lightning Bolt");
    click(activity, "Optimize draft");
    await(() -> showing("Review optimization"));
    String review = message(dialog());
    // Worked case: 3 + 3 = 6 Bolts are merged. Then 2 are cut to meet the limit of 4, and 4 + 56
    // Mountains make 60 cards.
    assertTrue(review, review.contains("merge 6 × Lightning Bolt") && review.contains("cut 2 × Lightning Bolt — Over the limit of 4 copies.") && review.contains("add 56 × Mountain"));
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    // Optimizing only rewrites the field and does not save. Printings are filled in for the bare
    // names.
    assertEquals("main\n4 Lightning Bolt (M10) 146\n56 Mountain (DMU) 273", field(activity, "Decklist"));
    click(activity, "Reload server version");
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    // After "Save as another deck" the editor works on the fork, so the reload brings back the
    // fork's list, Counterspell included.
    awaitText(activity, "Editing Burn fork.");
    assertEquals("main\n4 Lightning Bolt (M10) 146\n4 Counterspell (TMP) 57", field(activity, "Decklist"));
  }

  /**
   * A draft loaded before the server's edit_version moved is kept, but saving it is refused.
   */
  @Test public void staleServerVersionKeepsTheDraft() throws Exception {
    signIn();
    long id = deck("Tempo", "legacy", "4 Brainstorm (ICE) 61");
    DeckEditorActivity first = Robolectric.buildActivity(DeckEditorActivity.class, new Intent(app(), DeckEditorActivity.class).putExtra("deck", id)).setup().get();
    awaitText(first, "Editing Tempo.");
    type(first, "Decklist", "main\n4 Brainstorm (ICE) 61\n4 Ponder (M12) 73");
    JSONObject server = ApiClient.request("/api/decks/" + id, null);
    // Saving with the current edit_version as expected_version succeeds and moves the server past
    // the version the draft was loaded with.
    ApiClient.request("/api/decks/" + id + "/save-list", new JSONObject().put("text", "main\n3 Brainstorm (ICE) 61").put("expected_version", server.getString("edit_version")));
    DeckEditorActivity again = Robolectric.buildActivity(DeckEditorActivity.class, new Intent(app(), DeckEditorActivity.class).putExtra("deck", id)).setup().get();
    awaitText(again, "The server deck changed. Your draft is preserved. Reload before saving.");
    // A fresh editor instance shows the first one's typed draft, so drafts outlive the activity
    // that held them.
    assertEquals("main\n4 Brainstorm (ICE) 61\n4 Ponder (M12) 73", field(again, "Decklist"));
    click(again, "Save current deck");
    await(() -> showing("Save current deck"));
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    awaitText(again, "The deck changed on the server since this draft was loaded. Reload before saving.");
    // The refused save leaves the server's 3 Brainstorm in place.
    assertEquals(3, named("/api/decks", "Tempo").getInt("decklist_count"));
  }
}
