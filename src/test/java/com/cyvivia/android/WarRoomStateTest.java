/*
 * Unit checks of WarRoomState's JSON game rules: create builds a session, change applies one
 * action and returns a new session, and validate refuses sessions with a broken shape. game and
 * act fix padded seat names and a starting life of 40, and pass every action argument by position,
 * so reading a test means matching player, source, identity, type, delta and value in order. Tests
 * often reuse an input session after acting on it, which shows change leaves its input untouched.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WarRoomState's rules: ranges, 2HG teams, losses and their undoing, reminders, saved-state checks. */
@RunWith(RobolectricTestRunner.class)
public class WarRoomStateTest {
  /**
   * Names are padded with spaces so the trimming done by create shows up, as "Seat 0", in the
   * first test.
   */
  static JSONObject game(String profile, int players) throws Exception {
    String[] names = new String[players];
    for (int i = 0; i < players; i++) names[i] = " Seat " + i + " ";
    return WarRoomState.create(players, profile, 40, names);
  }

  static JSONObject act(JSONObject session, String action, int player, int source, int identity, String type, int delta, String value) throws Exception {
    return WarRoomState.change(session, action, player, source, identity, type, delta, value);
  }

  static int life(JSONObject session, int player) throws Exception { return WarRoomState.resource(session, player, "life").getInt("life"); }

  static boolean out(JSONObject session, int player) throws Exception { return WarRoomState.player(session, player).getBoolean("eliminated"); }

  /**
   * Setup refuses 1 seat in standard, 3 seats in 2HG, 2 seats in brawl, a starting life of 1000
   * and an 81-character name. Life may go negative: 40 minus 45 gives -5, while the original
   * session still reads 40 and the result's revision is 1.
   */
  @Test public void setupAndCountersRejectValuesOutOfRange() throws Exception {
    assertThrows(IllegalArgumentException.class, () -> game("standard", 1));
    assertThrows(IllegalArgumentException.class, () -> game("2hg", 3));
    assertThrows(IllegalArgumentException.class, () -> game("brawl", 2));
    assertThrows(IllegalArgumentException.class, () -> WarRoomState.create(2, "standard", 1000, new String[] {"A", "B"}));
    assertThrows(IllegalArgumentException.class, () -> WarRoomState.create(2, "standard", 20, new String[] {"A", "x".repeat(81)}));
    JSONObject session = game("standard", 2);
    assertEquals("Seat 0", WarRoomState.player(session, 0).getString("name"));
    JSONObject hurt = act(session, "counter", 0, 0, 0, "life", -45, "");
    assertEquals(-5, life(hurt, 0));
    assertEquals(40, life(session, 0));
    assertEquals(1, hurt.getInt("revision"));
    // Poison cannot drop below 0, a delta of 1000 is refused, seat 2 does not exist in a two-seat
    // game, mana is not a counter type, and color 8 is out of range.
    assertThrows(IllegalArgumentException.class, () -> act(session, "counter", 0, 0, 0, "poison", -1, ""));
    assertThrows(IllegalArgumentException.class, () -> act(session, "counter", 0, 0, 0, "life", 1000, ""));
    assertThrows(IllegalArgumentException.class, () -> act(session, "counter", 2, 0, 0, "life", 1, ""));
    assertThrows(IllegalArgumentException.class, () -> act(session, "counter", 0, 0, 0, "mana", 1, ""));
    assertThrows(IllegalArgumentException.class, () -> act(session, "color", 0, 0, 0, "", 8, ""));
    assertEquals(180, WarRoomState.player(act(session, "rotate", 1, 0, 0, "", 0, ""), 1).getInt("rotation"));
    JSONObject ended = act(session, "end", 0, 0, 0, "", 0, "");
    // An ended game refuses counter changes until resume clears ended.
    assertThrows(IllegalArgumentException.class, () -> act(ended, "counter", 0, 0, 0, "life", 1, ""));
    assertFalse(act(ended, "resume", 0, 0, 0, "", 0, "").getBoolean("ended"));
  }

  /**
   * In 2HG, seats 0 and 1 form a team. Life lost by seat 1 shows on seat 0 while seat 2 stays at
   * 40, energy stays per seat, and next moves from seat 0 to seat 2. Poison is shared: 14 on seat
   * 0 plus 1 on seat 1 makes 15, eliminating both seats and passing the turn to seat 2. Removing
   * one poison revives them.
   */
  @Test public void twoHeadedGiantSharesLifeAndPoisonAndMovesByTeam() throws Exception {
    JSONObject session = act(game("2hg", 4), "counter", 1, 0, 0, "life", -3, "");
    assertEquals(37, life(session, 0));
    assertEquals(40, life(session, 2));
    session = act(session, "counter", 0, 0, 0, "energy", 2, "");
    assertEquals(0, WarRoomState.player(session, 1).getInt("energy"));
    assertEquals(2, act(session, "next", 0, 0, 0, "", 0, "").getInt("active"));
    session = act(session, "counter", 0, 0, 0, "poison", 14, "");
    assertFalse(out(session, 1));
    session = act(session, "counter", 1, 0, 0, "poison", 1, "");
    assertTrue(out(session, 0) && out(session, 1));
    assertEquals(2, session.getInt("active"));
    assertEquals("Lost: 15 poison counters", WarRoomState.player(session, 0).getString("lossReason"));
    JSONObject restored = act(session, "counter", 0, 0, 0, "poison", -1, "");
    assertFalse(out(restored, 0) || out(restored, 1));
    // Poison goes back to 14, lossOverride is set on seat 1, then poison returns to 15; the
    // override keeps the team in.
    JSONObject protectedTeam = act(act(act(session, "counter", 0, 0, 0, "poison", -1, ""), "lossOverride", 1, 0, 0, "", 0, ""), "counter", 0, 0, 0, "poison", 1, "");
    assertFalse(out(protectedTeam, 0));
  }

  /**
   * Commander damage is tracked per commander: 20 lowers life from 40 to 20 without a loss, and 21
   * eliminates. Lowering it by one revives the seat, but a manual elimination is not undone by a
   * damage change.
   */
  @Test public void commanderDamageAndInfectLeadToLossesThatUndoClears() throws Exception {
    JSONObject session = act(game("commander", 3), "commander", 0, 0, 0, "", 0, "Krenko");
    assertThrows(IllegalArgumentException.class, () -> act(game("standard", 2), "commander", 0, 0, 0, "", 0, "Krenko"));
    session = act(session, "damage", 1, 0, 0, "", 20, "");
    assertEquals(20, life(session, 1));
    assertFalse(out(session, 1));
    session = act(session, "damage", 1, 0, 0, "", 1, "");
    assertTrue(out(session, 1));
    assertEquals("Lost: 21 combat damage from one commander", WarRoomState.player(session, 1).getString("lossReason"));
    assertTrue(WarRoomState.warnings(session, 1).contains("21 damage from one commander."));
    JSONObject undone = act(session, "damage", 1, 0, 0, "", -1, "");
    assertFalse(out(undone, 1));
    // The damage stands at 20 here, so -21 would go below zero and is refused.
    assertThrows(IllegalArgumentException.class, () -> act(undone, "damage", 1, 0, 0, "", -21, ""));
    JSONObject manual = act(act(undone, "eliminate", 2, 0, 0, "", 0, ""), "damage", 1, 0, 0, "", -1, "");
    assertTrue(out(manual, 2));
    // After damageMode on seat 2, 10 damage is recorded as 10 poison, life stays 40 and the seat
    // is out.
    JSONObject infect = act(act(undone, "damageMode", 2, 0, 0, "", 0, ""), "damage", 2, 0, 0, "", 10, "");
    assertEquals(40, life(infect, 2));
    assertEquals(10, WarRoomState.player(infect, 2).getInt("poison"));
    assertTrue(out(infect, 2));
    JSONObject cast = act(undone, "cast", 2, 0, 0, "", 1, "");
    // Cast counts are stored per caster under "p" followed by the seat number; a step of 2 is
    // refused just below.
    assertEquals(1, WarRoomState.commander(cast, 0, 0).getJSONObject("casters").getInt("p2"));
    assertThrows(IllegalArgumentException.class, () -> act(undone, "cast", 2, 0, 0, "", 2, ""));
    JSONObject monarch = act(undone, "designation", 1, 0, 0, "monarch", 0, "");
    assertEquals(1, monarch.getInt("monarch"));
    // Passing -1 as the player clears the monarch.
    assertEquals(-1, act(monarch, "designation", -1, 0, 0, "monarch", 0, "").getInt("monarch"));
  }

  /**
   * Reminders keep their place in the list. ack takes its index from the identity argument (1
   * here) and dismiss from it too (0), dismissing only clears active, and editing resets ack. An
   * unknown kind and edit index 2 are refused. The list stops at 100 entries, and a full list
   * still validates.
   */
  @Test public void remindersAddEditAcknowledgeAndDismissByIndex() throws Exception {
    JSONObject session = WarRoomState.reminder(game("standard", 2), 0, 1, "Rhystic Study", "trigger", "Pay 1");
    session = WarRoomState.reminder(session, 1, 0, "Ghostly Prison", "attack", "Pay 2");
    session = act(session, "ack", 0, 0, 1, "", 0, "");
    assertTrue(session.getJSONArray("reminders").getJSONObject(1).getBoolean("ack"));
    session = act(session, "dismiss", 0, 0, 0, "", 0, "");
    assertFalse(session.getJSONArray("reminders").getJSONObject(0).getBoolean("active"));
    assertEquals(2, session.getJSONArray("reminders").length());
    session = WarRoomState.editReminder(session, 1, 0, 1, "Ghostly Prison", "curse", "Pay 2 each");
    assertFalse(session.getJSONArray("reminders").getJSONObject(1).getBoolean("ack"));
    assertEquals("curse", session.getJSONArray("reminders").getJSONObject(1).getString("kind"));
    // Copied into an effectively final local so the lambdas below may use it.
    JSONObject finalSession = session;
    assertThrows(IllegalArgumentException.class, () -> WarRoomState.editReminder(finalSession, 2, 0, 1, "X", "curse", "Y"));
    assertThrows(IllegalArgumentException.class, () -> WarRoomState.reminder(finalSession, 0, 1, "X", "hex", "Y"));
    JSONObject full = game("standard", 2);
    for (int i = 0; i < 100; i++) full = WarRoomState.reminder(full, 0, 1, "Effect " + i, "ongoing", "Note");
    JSONObject hundred = full;
    assertThrows(IllegalArgumentException.class, () -> WarRoomState.reminder(hundred, 0, 1, "Effect", "ongoing", "Note"));
    WarRoomState.validate(hundred);
  }

  /**
   * Each case changes one field of a copy of a valid commander session and expects validate to
   * refuse it. One damage entry fails with a JSONException rather than an
   * IllegalArgumentException. A rotation of 90 is refused.
   */
  @Test public void validateRefusesDamagedSessions() throws Exception {
    JSONObject session = act(game("commander", 2), "commander", 0, 0, 0, "", 0, "Atraxa");
    WarRoomState.validate(session);
    assertThrows(IllegalArgumentException.class, () -> WarRoomState.validate(WarRoomState.copy(session).put("active", 2)));
    assertThrows(JSONException.class, () -> WarRoomState.validate(WarRoomState.copy(session).put("damage", new JSONObject().put("0:1:1", 3))));
    assertThrows(IllegalArgumentException.class, () -> WarRoomState.validate(WarRoomState.copy(session).put("damage", new JSONObject().put("0:0:9", 3))));
    assertThrows(IllegalArgumentException.class, () -> WarRoomState.validate(WarRoomState.copy(session).put("teams", new org.json.JSONArray().put(new JSONObject()))));
    // Working on copies keeps the valid session intact for the next case.
    JSONObject turned = WarRoomState.copy(session);
    WarRoomState.player(turned, 1).put("rotation", 90);
    assertThrows(IllegalArgumentException.class, () -> WarRoomState.validate(turned));
    JSONObject casting = WarRoomState.copy(session);
    WarRoomState.commander(casting, 0, 0).getJSONObject("casters").put("p5", 1);
    assertThrows(IllegalArgumentException.class, () -> WarRoomState.validate(casting));
    // Version 2 only has to throw; the exception type is not fixed.
    assertThrows(Exception.class, () -> WarRoomState.validate(WarRoomState.copy(session).put("version", 2)));
  }
}
