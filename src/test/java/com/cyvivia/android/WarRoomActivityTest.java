/*
 * Drives the War Room screen on the device and reads back the session JSON stored under "session"
 * in the war_room_local_v1 preferences, so each tap is checked against what was saved rather than
 * what is drawn. Menu items are reached by position, which ties these tests to the menu's order.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The War Room on the device. */
public class WarRoomActivityTest extends AppHarness {
  /**
   * Reads the session exactly as stored, so assertions see what would survive a restart.
   */
  static JSONObject saved() throws Exception {
    return new JSONObject(app().getSharedPreferences("war_room_local_v1", Context.MODE_PRIVATE).getString("session", null));
  }

  /**
   * Plays through one game. A + tap raises life to 21. Menu items 0 and 1 move the active seat to
   * 1 and back to 0, and item 2 shows a history offering undo. Item 4 ends the game after
   * confirmation; a further + leaves life at 21, and item 4 again resumes the game.
   */
  @Test public void setupPlayTurnUndoHistoryEndAndResume() throws Exception {
    WarRoomActivity activity = Robolectric.buildActivity(WarRoomActivity.class).setup().get();
    assertTrue(text(activity).contains("Quick setup"));
    find(activity.getWindow().getDecorView(), Spinner.class, null).setSelection(1);
    idle();
    type(activity, "Player 1", "Ana");
    click(activity, "Start game");
    assertTrue(text(activity).contains("Ana · Turn"));
    click(activity, "+");
    assertEquals(21, saved().getJSONObject("current").getJSONArray("players").getJSONObject(0).getInt("life"));
    assertTrue(text(activity).contains("Saved · Ana life +1"));
    click(activity, "Menu");
    shadowOf(dialog()).clickOnItem(0);
    idle();
    assertEquals(1, saved().getJSONObject("current").getInt("active"));
    click(activity, "Menu");
    shadowOf(dialog()).clickOnItem(1);
    idle();
    assertEquals(0, saved().getJSONObject("current").getInt("active"));
    click(activity, "Menu");
    shadowOf(dialog()).clickOnItem(2);
    idle();
    assertTrue(message(dialog()).contains("Undo last change"));
    click(activity, "Menu");
    shadowOf(dialog()).clickOnItem(4);
    idle();
    press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
    assertTrue(saved().getJSONObject("current").getBoolean("ended"));
    click(activity, "+");
    assertEquals(21, saved().getJSONObject("current").getJSONArray("players").getJSONObject(0).getInt("life"));
    click(activity, "Menu");
    shadowOf(dialog()).clickOnItem(4);
    idle();
    assertTrue(text(activity).contains("Saved · Game resumed"));
  }

  /**
   * A session that fails validation must stay in preferences exactly as written and be reported on
   * screen. No button may be shown that could start a new game over it.
   */
  @Test public void aDamagedSavedGameIsKeptAndShownAsSuch() {
    app().getSharedPreferences("war_room_local_v1", Context.MODE_PRIVATE).edit().putString("session", "{\"current\":{\"version\":2}}").commit();
    WarRoomActivity activity = Robolectric.buildActivity(WarRoomActivity.class).setup().get();
    assertTrue(text(activity).contains("Saved game could not be read. It has been preserved. No new game will overwrite it."));
    assertTrue(find(activity.getWindow().getDecorView(), android.widget.Button.class, null) == null);
    assertEquals("{\"current\":{\"version\":2}}", app().getSharedPreferences("war_room_local_v1", Context.MODE_PRIVATE).getString("session", null));
  }
}
