/*
 * Unit checks that need no server: how WorkspacePolicy accepts URLs, cleans in-app routes and
 * export file names, and how DeckText.format lays out a list.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WorkspacePolicy's trust, routes and file names, and DeckText's format. */
@RunWith(RobolectricTestRunner.class)
public class PolicyAndTextTest {
  /**
   * Accepted only with the https scheme, the exact host in any case, the default port (an explicit
   * 443 passes) and no user info. Other ports, subdomains, hosts that only begin with the name,
   * unparsable text and null are rejected.
   */
  @Test public void onlyTheOriginOverHttpsIsTrusted() {
    assertTrue(WorkspacePolicy.trusted("https://cyvivia.com/?view=decks"));
    assertTrue(WorkspacePolicy.trusted("HTTPS://CYVIVIA.COM:443/x"));
    assertFalse(WorkspacePolicy.trusted("http://cyvivia.com/"));
    assertFalse(WorkspacePolicy.trusted("https://cyvivia.com:8443/"));
    assertFalse(WorkspacePolicy.trusted("https://app.cyvivia.com/"));
    assertFalse(WorkspacePolicy.trusted("https://user@cyvivia.com/"));
    assertFalse(WorkspacePolicy.trusted("https://cyvivia.com.evil.example/"));
    assertFalse(WorkspacePolicy.trusted("not a url"));
    assertFalse(WorkspacePolicy.trusted(null));
  }

  /**
   * A route must be a plain path on the origin. Protocol-relative, absolute, backslash or CR/LF
   * routes fall back to the dashboard.
   */
  @Test public void routesStayOnTheOriginAndFileNamesAreCleaned() {
    assertEquals("/decks/7?tab=list", WorkspacePolicy.route("/decks/7?tab=list"));
    for (String bad : new String[] {null, "//evil.example/", "https://evil.example/", "/a\\b", "/a\nb", "/a\rb"})
      assertEquals("/?view=dashboard", WorkspacePolicy.route(bad));
    // Both '/' and ':' become '_'. Null or empty names get a default, and 200 characters are cut
    // to 120.
    assertEquals("a_b_c.csv", WorkspacePolicy.filename("a/b:c.csv"));
    assertEquals("CyviVia-export.csv", WorkspacePolicy.filename(null));
    assertEquals("CyviVia-export.csv", WorkspacePolicy.filename(""));
    assertEquals(120, WorkspacePolicy.filename("x".repeat(200)).length());
  }

  /**
   * A null section, a quantity of 0 or a null finish leaves that key out, so the defaults can be
   * tested.
   */
  static JSONObject row(String section, int quantity, String name, String set, String number, String finish) throws Exception {
    JSONObject row = new JSONObject().put("name", name).put("set_code", set).put("collector_number", number);
    if (section != null) row.put("section", section);
    if (quantity > 0) row.put("quantity", quantity);
    if (finish != null) row.put("finish", finish);
    return row;
  }

  /**
   * Sections print as commander, main, sideboard, with a blank line between them. A missing
   * section means main and a missing quantity means 1. Set codes are upper-cased. foil prints *F*,
   * etched *E* and normal nothing. Rows keep input order within a section.
   */
  @Test public void deckTextSortsSectionsAndMarksFinishes() throws Exception {
    JSONArray rows = new JSONArray().put(row("sideboard", 2, "Thoughtseize", "ths", "107", "etched")).put(row(null, 0, "Sol Ring", "c21", "263", "foil"))
      .put(row("commander", 1, "Atraxa, Praetors' Voice", "c16", "28", null)).put(row("main", 3, "Forest", "dmu", "277", "normal"));
    assertEquals("commander\n1 Atraxa, Praetors' Voice (C16) 28\n\nmain\n1 Sol Ring (C21) 263 *F*\n3 Forest (DMU) 277\n\nsideboard\n2 Thoughtseize (THS) 107 *E*",
      DeckText.format(new JSONObject().put("editor_cards", rows)));
    // Without "editor_cards" the "cards" array is read. An empty array gives "", and neither key
    // throws JSONException.
    assertEquals("pool\n2 Forest (DMU) 277", DeckText.format(new JSONObject().put("cards", new JSONArray().put(row("pool", 2, "Forest", "dmu", "277", null)))));
    assertEquals("", DeckText.format(new JSONObject().put("editor_cards", new JSONArray())));
    assertThrows(JSONException.class, () -> DeckText.format(new JSONObject()));
  }
}
