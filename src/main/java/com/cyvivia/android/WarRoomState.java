/*
 * Keeps a tabletop game session as a plain JSON tree and changes it only through static helpers
 * that copy the tree first. create builds a fresh session. change, reminder and editReminder each
 * return an edited copy with revision raised by one. validate checks a loaded tree against the
 * same ranges. Lookups go through player, resource and commander, which throw on a bad index, so
 * actions check their seats before writing. In the 2hg profile, life and poison live on two team
 * objects shared by seat pairs 0-1 and 2-3. applyLosses recomputes poison and commander-damage
 * eliminations after the actions that can change them.
 */
package com.cyvivia.android;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Version-1 raw-JSON game session: profiles, counters, commander damage, reminders and losses. */
final class WarRoomState {
  /**
   * Deep copy by serializing and reparsing, so edits to the result never reach the caller's tree;
   * callers rely on this to leave current unchanged when a later step throws.
   */
  static JSONObject copy(JSONObject session) throws JSONException { return new JSONObject(session.toString()); }
  /**
   * Returns the value unchanged so it can be used inline; both ends are inclusive, e.g.
   * bounded(999, 1, 999) passes and bounded(0, 1, 999) throws.
   */
  static int bounded(int value, int low, int high) {
    if (value < low || value > high) throw new IllegalArgumentException("Number outside allowed range");
    return value;
  }
  /**
   * Length is checked before trimming while the trimmed text is stored, so 78 letters plus three
   * spaces (81) is rejected; null or blank throws.
   */
  static String name(String value) {
    if (value == null || value.trim().isEmpty() || value.length() > 80)
      throw new IllegalArgumentException("Use a name from 1 to 80 characters");
    return value.trim();
  }
  /**
   * Only the 2hg profile moves life and poison to team objects and changes turn order and loss
   * thresholds.
   */
  static boolean team(JSONObject session) { return session.optString("profile").equals("2hg"); }
  /**
   * Commander identities and commander-damage losses apply only to the commander and draft
   * profiles.
   */
  static boolean commanders(JSONObject session) {
    return session.optString("profile").equals("commander") || session.optString("profile").equals("draft");
  }

  /**
   * names must hold at least players entries, since only the first players are read and a shorter
   * array throws; monarch and initiative start at -1, meaning no holder.
   */
  static JSONObject create(int players, String profile, int starting, String[] names) throws JSONException {
    bounded(players, 2, 8);
    if (!Arrays.asList("standard", "commander", "draft", "2hg", "custom").contains(profile))
      throw new IllegalArgumentException("Unsupported format");
    // Teams are derived as seat / 2, so exactly four seats give teams 0 and 1.
    if (profile.equals("2hg") && players != 4) throw new IllegalArgumentException("2HG requires four players");
    bounded(starting, 1, 999);
    JSONObject session = new JSONObject().put("version", 1).put("revision", 0)
      .put("profile", profile).put("start", starting).put("turn", 1).put("active", 0)
      .put("ended", false).put("monarch", -1).put("initiative", -1);
    JSONArray playerList = new JSONArray(), teamList = new JSONArray();
    // Color cycles by seat, so with at most eight seats each seat gets a distinct color.
    for (int seat = 0; seat < players; seat++)
      playerList.put(new JSONObject().put("name", name(names[seat])).put("life", starting).put("poison", 0)
        .put("energy", 0).put("experience", 0).put("eliminated", false).put("rotation", 0)
        .put("color", seat % 8).put("commanders", new JSONArray()));
    // Team totals start at the same life; in 2hg the per-player life is still stored, but resource
    // reads the team copy instead.
    if (profile.equals("2hg")) for (int team = 0; team < 2; team++)
      teamList.put(new JSONObject().put("life", starting).put("poison", 0));
    return session.put("players", playerList).put("teams", teamList)
      .put("damage", new JSONObject()).put("reminders", new JSONArray());
  }

  static JSONObject player(JSONObject session, int player) throws JSONException {
    JSONArray players = session.getJSONArray("players");
    // Out-of-range seats throw IllegalArgumentException from bounded before the array is touched.
    return players.getJSONObject(bounded(player, 0, players.length() - 1));
  }
  static JSONObject resource(JSONObject session, int player, String type) throws JSONException {
    // In 2hg, life and poison for seat 3 resolve to team 1 (3 / 2); energy and the other counters
    // stay on the player.
    if (team(session) && (type.equals("life") || type.equals("poison")))
      return session.getJSONArray("teams").getJSONObject(player / 2);
    return player(session, player);
  }
  static JSONObject commander(JSONObject session, int source, int identity) throws JSONException {
    // identity indexes the source seat's commanders array, which holds at most four entries.
    return player(session, source).getJSONArray("commanders").getJSONObject(identity);
  }

  /** Returns a changed copy with the revision incremented. */
  static JSONObject change(JSONObject current, String action, int player, int source, int identity,
                           String type, int delta, String value) throws JSONException {
    // All edits happen on this copy, so if any check below throws, the caller's session and
    // revision stay as they were.
    JSONObject session = copy(current);
    if (session.optBoolean("ended") && !action.equals("resume"))
      throw new IllegalArgumentException("Resume the game before changing it");
    switch (action) {
      case "counter": {
        if (!Arrays.asList("life", "poison", "energy", "experience", "rad", "storm", "manaW", "manaU",
                           "manaB", "manaR", "manaG", "manaC", "roundWins").contains(type))
          throw new IllegalArgumentException("Unknown counter");
        JSONObject target = resource(session, player, type);
        // delta is capped at plus or minus 999 per step, then the new total must lie in range
        // (life from -9999, others from 0, up to 9999); e.g. poison 3 with delta -5 gives -2 and
        // throws instead of clamping.
        target.put(type, bounded(target.optInt(type) + bounded(delta, -999, 999),
          type.equals("life") ? -9999 : 0, 9999));
        break;
      }
      case "damage": {
        // Both lookups only check that source, identity and target seat exist; their results are
        // discarded.
        commander(session, source, identity); player(session, player);
        // Key format is source:identity:target, e.g. 1:0:3 for seat 1's first commander hitting
        // seat 3; applyLosses, warnings and validate read the same format.
        String pair = source + ":" + identity + ":" + player;
        JSONObject totals = session.getJSONObject("damage");
        int change = bounded(delta, -999, 999);
        totals.put(pair, bounded(totals.optInt(pair) + change, 0, 9999));
        JSONObject modes = session.optJSONObject("damageModes");
        // Set per pair by damageMode; when on, damage adds poison instead of subtracting life.
        boolean poison = modes != null && modes.optBoolean(pair);
        String counter = poison ? "poison" : "life";
        JSONObject target = resource(session, player, counter);
        // The counter moves by the same change as the tally, so a negative delta undoes damage;
        // e.g. delta 5 in life mode takes 40 life to 35 and the pair total from 0 to 5.
        target.put(counter, bounded(target.getInt(counter) + (poison ? change : -change),
          poison ? 0 : -9999, 9999));
        break;
      }
      case "damageMode": {
        commander(session, source, identity); player(session, player);
        String pair = source + ":" + identity + ":" + player;
        JSONObject modes = session.optJSONObject("damageModes");
        // damageModes is created on first toggle, so sessions without it stay valid and validate
        // treats it as optional.
        if (modes == null) { modes = new JSONObject(); session.put("damageModes", modes); }
        modes.put(pair, !modes.optBoolean(pair));
        break;
      }
      case "rename": player(session, player).put("name", name(value)); break;
      case "commander": {
        if (!commanders(session)) throw new IllegalArgumentException("Use a Commander profile");
        JSONArray identities = player(session, player).getJSONArray("commanders");
        // Four identities at most, matching the 0-3 identity digit validate accepts in damage
        // keys.
        if (identities.length() >= 4) throw new IllegalArgumentException("Maximum four separate commander identities");
        identities.put(new JSONObject().put("name", name(value)).put("casters", new JSONObject()));
        break;
      }
      case "cast": {
        JSONObject casters = commander(session, source, identity).getJSONObject("casters");
        player(session, player); String caster = "p" + player;
        // Caster tallies are keyed p plus seat, e.g. p2, matching validate's p[0-7] pattern; each
        // call moves by one at most and never below zero.
        casters.put(caster, bounded(casters.optInt(caster) + bounded(delta, -1, 1), 0, 999));
        break;
      }
      case "next": {
        int seats = session.getJSONArray("players").length(), active = session.getInt("active");
        boolean moved = false;
        // Walks the seats after the active one, wrapping around, and takes the first not
        // eliminated; in 2hg it also skips the active seat's teammate, e.g. active 0 goes to 2
        // because 1 / 2 equals 0 / 2. Each move raises turn by one.
        for (int offset = 1; offset <= seats; offset++) {
          int candidate = (active + offset) % seats;
          if (!player(session, candidate).getBoolean("eliminated") &&
              (!team(session) || candidate / 2 != active / 2)) {
            session.put("active", candidate); session.put("turn", session.getInt("turn") + 1); moved = true; break;
          }
        }
        if (!moved) throw new IllegalArgumentException("No next active player/team");
        break;
      }
      case "eliminate": {
        // The new flag comes from the named seat and is applied to the whole team in 2hg, so a
        // pair is eliminated or restored together.
        boolean next = !player(session, player).getBoolean("eliminated");
        for (int seat = 0; seat < session.getJSONArray("players").length(); seat++)
          if (seat == player || (team(session) && seat / 2 == player / 2))
            player(session, seat).put("eliminated", next);
        // If the active seat is now out, control moves to the lowest-numbered remaining seat; if
        // none remain, active is left as is.
        if (player(session, session.getInt("active")).getBoolean("eliminated"))
          for (int seat = 0; seat < session.getJSONArray("players").length(); seat++)
            if (!player(session, seat).getBoolean("eliminated")) { session.put("active", seat); break; }
        break;
      }
      // Flips between 0 and 180, the only values validate accepts.
      case "rotate": player(session, player).put("rotation", (player(session, player).getInt("rotation") + 180) % 360); break;
      case "color": player(session, player).put("color", bounded(delta, 0, 7)); break;
      case "designation": {
        if (!type.equals("monarch") && !type.equals("initiative"))
          throw new IllegalArgumentException("Unknown designation");
        // A negative player skips the seat check and is stored as given, so -1 clears the
        // designation; the put runs in both cases.
        if (player >= 0) player(session, player); session.put(type, player);
        break;
      }
      // cannotLose is absent until first toggled; applyLosses then removes or restores the
      // automatic losses it governs.
      case "lossOverride": player(session, player).put("cannotLose", !player(session, player).optBoolean("cannotLose")); break;
      case "ack":
      case "dismiss": {
        // identity indexes the reminders array here; ack toggles and dismiss only turns a reminder
        // off, and neither removes entries, so indexes stay stable.
        JSONObject reminder = session.getJSONArray("reminders").getJSONObject(identity);
        if (action.equals("ack")) reminder.put("ack", !reminder.getBoolean("ack"));
        else reminder.put("active", false);
        break;
      }
      case "end": session.put("ended", true); break;
      case "resume": session.put("ended", false); break;
      default: throw new IllegalArgumentException("Unknown action");
    }
    // Losses are recomputed only after actions that can change poison, commander damage,
    // cannotLose or elimination.
    if (action.equals("damage") || (action.equals("counter") && type.equals("poison")) ||
        action.equals("lossOverride") || action.equals("eliminate")) applyLosses(session);
    // Raised once per successful change, after every check has passed.
    session.put("revision", session.getInt("revision") + 1);
    return session;
  }

  /** Eliminates players at the poison or commander-damage threshold unless a cannot-lose effect applies. */
  static void applyLosses(JSONObject session) throws JSONException {
    for (int player = 0; player < session.getJSONArray("players").length(); player++) {
      JSONObject target = player(session, player);
      // In 2hg a teammate's cannotLose protects both seats; player ^ 1 pairs 0 with 1 and 2 with
      // 3.
      boolean resistance = target.optBoolean("cannotLose") ||
        (team(session) && player(session, player ^ 1).optBoolean("cannotLose"));
      String reason = "";
      // In 2hg both seats read the shared team poison, so the 15 threshold affects the pair
      // together.
      int poison = resource(session, player, "poison").getInt("poison");
      if (poison >= (team(session) ? 15 : 10))
        reason = "Lost: " + (team(session) ? 15 : 10) + " poison counters";
      if (commanders(session))
        for (Iterator<String> keys = session.getJSONObject("damage").keys(); keys.hasNext();) {
          String key = keys.next();
          // Seats are single digits, so endsWith matches only keys targeting this seat, e.g. 1:0:3
          // counts for seat 3.
          if (key.endsWith(":" + player) && session.getJSONObject("damage").getInt(key) >= 21) {
            reason = "Lost: 21 combat damage from one commander"; break;
          }
        }
      if (resistance) reason = "";
      // Only losses marked with lossReason are undone when their condition ends; a manual
      // elimination without lossReason is left alone.
      if (!reason.isEmpty()) target.put("eliminated", true).put("lossReason", reason);
      else if (target.has("lossReason")) target.put("eliminated", false).remove("lossReason");
    }
    // Same fallback as eliminate: an eliminated active seat hands control to the lowest remaining
    // seat.
    if (player(session, session.getInt("active")).getBoolean("eliminated"))
      for (int player = 0; player < session.getJSONArray("players").length(); player++)
        if (!player(session, player).getBoolean("eliminated")) { session.put("active", player); break; }
  }

  /**
   * Appends to a copy after checking both seats, the kind list and the 100-entry cap that validate
   * also enforces; name and note follow the 1 to 80 character rule.
   */
  static JSONObject reminder(JSONObject current, int source, int target, String name,
                             String kind, String note) throws JSONException {
    JSONObject session = copy(current);
    if (session.getBoolean("ended")) throw new IllegalArgumentException("Resume game first");
    player(session, source); player(session, target);
    if (!Arrays.asList("trigger", "attack", "curse", "leyline", "ongoing").contains(kind))
      throw new IllegalArgumentException("Unknown context");
    JSONArray reminders = session.getJSONArray("reminders");
    if (reminders.length() >= 100) throw new IllegalArgumentException("Maximum 100 reminders per session");
    reminders.put(new JSONObject().put("source", source).put("target", target).put("name", name(name))
      .put("kind", kind).put("note", name(note)).put("active", true).put("ack", false));
    session.put("revision", session.getInt("revision") + 1);
    return session;
  }

  static JSONObject editReminder(JSONObject current, int identity, int source,
                                int target, String name, String kind, String note)
      throws JSONException {
    JSONObject session = copy(current);
    if (session.getBoolean("ended")) throw new IllegalArgumentException("Resume game first");
    player(session, source); player(session, target);
    if (!Arrays.asList("trigger", "attack", "curse", "leyline", "ongoing").contains(kind))
      throw new IllegalArgumentException("Unknown context");
    JSONArray reminders = session.getJSONArray("reminders");
    // The entry is replaced whole, so its ack and active flags reset to those of a new reminder.
    bounded(identity, 0, reminders.length() - 1);
    reminders.put(identity, new JSONObject().put("source", source).put("target", target)
      .put("name", name(name)).put("kind", kind).put("note", name(note))
      .put("ack", false).put("active", true));
    session.put("revision", session.getInt("revision") + 1);
    return session;
  }

  /**
   * Builds advisory text only and changes nothing; an empty string means no warning. Life alone
   * never eliminates, which the closing sentence tells the user.
   */
  static String warnings(JSONObject session, int player) throws JSONException {
    StringBuilder result = new StringBuilder();
    if (resource(session, player, "life").getInt("life") <= 0) result.append("Life at zero or below. ");
    if (resource(session, player, "poison").getInt("poison") >=
        (team(session) ? 15 : 10)) result.append("Poison threshold reached. ");
    if (commanders(session))
      for (Iterator<String> keys = session.getJSONObject("damage").keys(); keys.hasNext();) {
        String key = keys.next();
        if (key.endsWith(":" + player) &&
            session.getJSONObject("damage").getInt(key) >= 21) {
          result.append("21 damage from one commander. "); break;
        }
      }
    if (result.length() > 0) result.append("Commander/poison losses are automatic unless a cannot-lose effect is enabled. Life-based elimination remains manual.");
    return result.toString();
  }

  /**
   * Throws on the first problem; get calls whose result is discarded only assert that the key
   * exists with the right type.
   */
  static void validate(JSONObject session) throws JSONException {
    if (session.getInt("version") != 1 || !Arrays.asList(
        "standard", "commander", "draft", "2hg", "custom").contains(session.getString("profile")))
      throw new IllegalArgumentException("Unsupported saved version or profile");
    JSONArray players = session.getJSONArray("players");
    JSONArray teams = session.getJSONArray("teams");
    JSONArray reminders = session.getJSONArray("reminders");
    bounded(players.length(), 2, 8);
    bounded(session.getInt("active"), 0, players.length() - 1);
    bounded(session.getInt("revision"), 0, Integer.MAX_VALUE);
    bounded(session.getInt("turn"), 1, Integer.MAX_VALUE);
    bounded(session.getInt("start"), 1, 999); session.getBoolean("ended");
    // Teams must exist exactly in 2hg, with four seats, so resource's player / 2 lookup always
    // finds a team.
    if (teams.length() != (team(session) ? 2 : 0) || (team(session) && players.length() != 4))
      throw new IllegalArgumentException("Invalid teams");
    for (int seat = 0; seat < players.length(); seat++) {
      JSONObject target = players.getJSONObject(seat);
      name(target.getString("name"));
      for (String tally : new String[] {"life", "poison", "energy", "experience"})
        bounded(target.getInt(tally), tally.equals("life") ? -9999 : 0, 9999);
      for (String tally : new String[] {"rad", "storm", "manaW", "manaU", "manaB", "manaR", "manaG", "manaC", "roundWins"})
        bounded(target.optInt(tally), 0, 9999);
      target.getBoolean("eliminated");
      if (target.has("cannotLose")) target.getBoolean("cannotLose");
      if (target.has("lossReason")) name(target.getString("lossReason"));
      if (target.getInt("rotation") != 0 && target.getInt("rotation") != 180)
        throw new IllegalArgumentException("Invalid rotation");
      // color may be missing; the seat % 8 default always passes.
      bounded(target.optInt("color", seat % 8), 0, 7);
      JSONArray identities = target.getJSONArray("commanders");
      if (identities.length() > 4) throw new IllegalArgumentException("Invalid commanders");
      for (int identity = 0; identity < identities.length(); identity++) {
        JSONObject item = identities.getJSONObject(identity);
        name(item.getString("name"));
        JSONObject casters = item.getJSONObject("casters");
        for (Iterator<String> keys = casters.keys(); keys.hasNext();) {
          String key = keys.next();
          if (!key.matches("p[0-7]")) throw new IllegalArgumentException("Invalid caster");
          // The pattern allows p0 to p7; the lookup then requires that seat to exist in this
          // session.
          player(session, Integer.parseInt(key.substring(1)));
          bounded(casters.getInt(key), 0, 999);
        }
      }
    }
    for (int team = 0; team < teams.length(); team++) {
      bounded(teams.getJSONObject(team).getInt("life"), -9999, 9999);
      bounded(teams.getJSONObject(team).getInt("poison"), 0, 9999);
    }
    for (String key : new String[] {"monarch", "initiative"})
      bounded(session.getInt(key), -1, players.length() - 1);
    JSONObject damage = session.getJSONObject("damage");
    for (Iterator<String> keys = damage.keys(); keys.hasNext();) {
      String key = keys.next();
      // The pattern allows seats 0-7 and identities 0-3; the lookups then require both to exist in
      // this session.
      if (!key.matches("[0-7]:[0-3]:[0-7]")) throw new IllegalArgumentException("Invalid damage pair");
      String[] parts = key.split(":");
      commander(session, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
      player(session, Integer.parseInt(parts[2])); bounded(damage.getInt(key), 0, 9999);
    }
    JSONObject modes = session.optJSONObject("damageModes");
    if (modes != null) for (Iterator<String> keys = modes.keys(); keys.hasNext();) {
      String key = keys.next();
      if (!key.matches("[0-7]:[0-3]:[0-7]")) throw new IllegalArgumentException("Invalid damage mode pair");
      String[] parts = key.split(":");
      commander(session, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
      player(session, Integer.parseInt(parts[2])); modes.getBoolean(key);
    }
    // Matches the cap reminder enforces when adding.
    if (reminders.length() > 100) throw new IllegalArgumentException("Invalid reminders");
    for (int identity = 0; identity < reminders.length(); identity++) {
      JSONObject reminder = reminders.getJSONObject(identity);
      player(session, reminder.getInt("source"));
      player(session, reminder.getInt("target"));
      name(reminder.getString("name")); name(reminder.getString("note"));
      if (!Arrays.asList("trigger", "attack", "curse", "leyline", "ongoing").contains(reminder.getString("kind")))
        throw new IllegalArgumentException("Invalid reminder context");
      reminder.getBoolean("active"); reminder.getBoolean("ack");
    }
  }
}
