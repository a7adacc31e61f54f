/*
 * Drives CollectionActivity against the stub server, whose new accounts start with 32 printings.
 * The tests cover paging, search and sort, the saved page when the server is down, and bulk
 * actions chosen by list position. The bulk actions checked are setting a quantity, moving to a
 * deck, sharing as text, and a refused change when the server's quantity moved since the screen
 * loaded.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyvivia.stub.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Collection pages and bulk edits. */
public class CollectionTest extends AppHarness {
  /**
   * "Updated just now" appears once the first page has loaded from the server.
   */
  static CollectionActivity open() throws Exception {
    CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
    awaitText(activity, "Updated just now");
    return activity;
  }

  static void select(CollectionActivity activity, String name) {
    // Each row's checkbox is labelled "Select " plus the card name.
    find(activity.getWindow().getDecorView(), CheckBox.class, "Select " + name).performClick();
  }

  /**
   * The button label carries the selection count, so this helper works with exactly one card
   * selected. choice is the action's position in the bulk menu.
   */
  static void bulk(CollectionActivity activity, int choice) {
    click(activity, "Edit selected cards (1)");
    shadowOf(dialog()).clickOnItem(choice);
    idle();
  }

  @Test public void pagesSearchSortAndASavedPageOffline() throws Exception {
    // Opened with nobody signed in, the screen still saves its state when it is rotated away.
    Robolectric.buildActivity(CollectionActivity.class).create().saveInstanceState(new Bundle());
    signIn();
    CollectionActivity activity = open();
    assertTrue(text(activity).contains("Updated just now · Page 1 of 2 · 32 printings"));
    // The default order is by name, so Arcane Signet comes before Birds of Paradise.
    assertTrue(text(activity).indexOf("Select Arcane Signet") < text(activity).indexOf("Select Birds of Paradise"));
    click(activity, "Next");
    awaitText(activity, "Page 2 of 2");
    click(activity, "Previous");
    awaitText(activity, "Updated just now · Page 1 of 2");
    type(activity, "Search your collection", "bolt");
    click(activity, "Search");
    awaitText(activity, "Updated just now · Page 1 of 1 · 2 printings");
    ((Spinner) activity.findViewById(R.id.collection_sort)).setSelection(1);
    awaitText(activity, "Updated just now · Page 1 of 1 · 2 printings");
    assertTrue(text(activity).indexOf("M11 #149") < text(activity).indexOf("M10 #146"));
    assertTrue(text(activity).contains("Market value: $1.40"));
    // The server is restarted in finally, because it is shared by every later test in the JVM.
    ApiServer.stop();
    try {
      click(activity, "Refresh");
      awaitText(activity, "Saved page shown — update unavailable.");
      assertTrue(text(activity).contains("M11 #149"));
    } finally { ApiServer.start(); }
  }

  @Test public void bulkSetQuantity() throws Exception {
    signIn();
    CollectionActivity activity = open();
    select(activity, "Arcane Signet");
    bulk(activity, 0);
    ((EditText) shadowOf(dialog()).getView()).setText("7");
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    // The first press asks for confirmation. The second applies the change.
    assertEquals("Sets every selected entry to 7 copies.", message(dialog()));
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    awaitText(activity, "Qty 7 · ELD #331");
  }

  @Test public void bulkMovesSharesAndRefusesAStaleQuantity() throws Exception {
    signIn();
    // The deck is made through the API so it appears in the move list.
    ApiClient.request("/api/decks", new JSONObject().put("name", "Shelf deck").put("format_key", "commander").put("ownership_mode", "any"));
    CollectionActivity activity = open();
    select(activity, "Arcane Signet");
    bulk(activity, 1);
    // The deck list loads in the background, so the test waits for its first item.
    await(() -> shadowOf(dialog()).getItems() != null && "Shelf deck".contentEquals(shadowOf(dialog()).getItems()[0]));
    shadowOf(dialog()).clickOnItem(0);
    idle();
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    awaitText(activity, "Location: Deck: Shelf deck");

    select(activity, "Command Tower");
    bulk(activity, 3);
    Intent chooser = nextStarted(activity);
    // The chooser wraps the share intent. Each line reads quantity, name, (set) and collector
    // number.
    assertEquals("5 Command Tower (c21) 298\n", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

    JSONObject row = ApiClient.collection("command tower", 1).getJSONArray("items").getJSONObject(0);
    // The server's quantity is raised from 5 to 9 behind the screen, which still shows 5.
    ApiClient.request("/api/inventory/bulk", new JSONObject().put("action", "quantity").put("quantity", 9).put("rows", new JSONArray().put(new JSONObject().put("id", row.getLong("id")).put("expected_quantity", 5))));
    bulk(activity, 2);
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    awaitText(activity, "Command Tower now has 9 copies, not 5. Refresh before changing it; nothing was applied.");
    // The server still holds 9, so the refused action changed nothing.
    assertEquals(9, ApiClient.collection("command tower", 1).getJSONArray("items").getJSONObject(0).getInt("quantity"));
  }
}
