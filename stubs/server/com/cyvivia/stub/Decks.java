package com.cyvivia.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the server stand-in: decks, their text form (as the app's DeckText writes it), the
 * format rules they are checked against and the optimizer's proposals.
 */
final class Decks {
  private static final Pattern LINE = Pattern.compile("^(\\d+)x?\\s+(.+?)(?:\\s+\\(([^)]+)\\)\\s+([^\\s*]+))?(?:\\s+\\*([FE])\\*)?$");
  private static final List<String> SECTIONS = List.of("main", "commander", "sideboard", "maybeboard", "companion", "pool");
  private static final String[][] MECHANICS = {
    {"Flying", "Evasion in the air; keep answers to opposing fliers too."},
    {"Deathtouch", "Trades with any blocker; pairs well with first strike."},
    {"Lifelink", "Offsets aggression and commander damage races."},
    {"Vigilance", "Attacks without giving up defense."},
    {"Trample", "Pushes damage past chump blockers."},
    {"Haste", "Pressure the turn it lands; favours a low curve."},
    {"Flash", "Hold mana up on the opponent's turn."},
    {"Infect", "Counts toward 10 poison (15 per team in 2HG); set the commander-damage mode to infect."},
    {"Proliferate", "Adds to every kind of counter already in play, poison included."},
    {"Prowess", "Rewards a high count of noncreature spells."},
    {"Indestructible", "Survives destroy effects and lethal damage; exile still answers it."},
    {"Draw", "Card flow; watch opponents' draw triggers."},
  };

  static JSONObject format(String key) throws Exception {
    for (int i = 0; i < ApiServer.formats.length(); i++) if (ApiServer.formats.getJSONObject(i).getString("key").equals(key)) return ApiServer.formats.getJSONObject(i);
    return null;
  }

  /** The rules a deck is checked by: its format's base format where it has one. */
  static String rules(JSONObject deck) throws Exception {
    JSONObject format = format(deck.getString("format_key"));
    return format.isNull("base_format") ? format.getString("key") : format.getString("base_format");
  }

  static JSONObject create(ApiServer.Account account, String name, String formatKey, String ownership, JSONArray cards) throws Exception {
    name = name.trim();
    if (name.isEmpty() || name.length() > 120) throw new ApiServer.Fail(422, "Use a deck name of 1–120 characters.");
    if (format(formatKey) == null) throw new ApiServer.Fail(422, "Unknown format " + formatKey + ".");
    if (!List.of("any", "prefer_owned", "owned").contains(ownership)) throw new ApiServer.Fail(422, "Unknown ownership mode.");
    long id = ApiServer.id();
    JSONObject deck = new JSONObject().put("id", id).put("name", name).put("format_key", formatKey).put("ownership_mode", ownership).put("cards", cards);
    account.decks.put(id, deck);
    return deck;
  }

  static int count(JSONArray cards) throws Exception {
    int total = 0;
    for (int i = 0; i < cards.length(); i++) total += cards.getJSONObject(i).getInt("quantity");
    return total;
  }

  static JSONArray rows(JSONArray cards) throws Exception {
    JSONArray rows = new JSONArray();
    for (int i = 0; i < cards.length(); i++) {
      JSONObject entry = cards.getJSONObject(i), card = ApiServer.catalog.byId(entry.getString("scryfall_id"));
      rows.put(new JSONObject().put("section", entry.getString("section")).put("quantity", entry.getInt("quantity")).put("name", card.getString("name"))
        .put("set_code", card.getString("set_code").toLowerCase(Locale.ROOT)).put("collector_number", card.getString("collector_number"))
        .put("finish", entry.getString("finish")).put("type_line", card.getString("type_line")));
    }
    return rows;
  }

  static String location(JSONObject deck) { return "Deck: " + deck.optString("name"); }

  /** SHA-256 of the deck's name and list: 64 hex characters that change with the list. */
  static String version(JSONObject deck) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest((deck.getString("name") + "\n" + deck.getJSONArray("cards")).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : hash) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (Exception impossible) { throw new IllegalStateException(impossible); }
  }

  static JSONObject view(ApiServer.Account account, JSONObject deck) throws Exception {
    JSONArray cards = deck.getJSONArray("cards");
    List<String> listed = new ArrayList<>();
    for (int i = 0; i < cards.length(); i++) listed.add(cards.getJSONObject(i).getString("scryfall_id"));
    int unlisted = 0;
    for (JSONObject row : account.inventory) if (row.getString("storage_location").equals(location(deck)) && !listed.contains(row.getString("scryfall_id"))) unlisted += row.getInt("quantity");
    return new JSONObject().put("id", deck.getLong("id")).put("name", deck.getString("name")).put("format_key", deck.getString("format_key"))
      .put("edit_version", version(deck)).put("editor_cards", rows(cards)).put("validation", new JSONObject().put("issues", issues(deck, cards)))
      .put("unlisted_assigned_copies", unlisted);
  }

  static boolean legal(JSONObject deck, JSONObject card) throws Exception {
    String rules = rules(deck);
    if (rules.equals("sealed") || rules.equals("freeform")) return true;
    String legality = card.optString("legal_" + rules);
    return legality.equals("legal") || legality.equals("restricted");
  }

  /** Resolves each line of the text; lines that fail are kept apart with the reason. */
  static JSONObject parse(JSONObject deck, String text) throws Exception {
    JSONArray resolved = new JSONArray(), errors = new JSONArray(), rejected = new JSONArray();
    String section = "main"; String[] lines = text.split("\\r?\\n");
    for (int index = 0; index < lines.length; index++) {
      String line = lines[index].trim();
      if (line.isEmpty()) continue;
      if (SECTIONS.contains(line.toLowerCase(Locale.ROOT))) { section = line.toLowerCase(Locale.ROOT); continue; }
      Matcher match = LINE.matcher(line);
      String reason = null; JSONObject card = null; int quantity = 0;
      if (!match.matches()) reason = "Line " + (index + 1) + ": could not read \"" + line + "\"";
      else {
        quantity = Integer.parseInt(match.group(1));
        card = match.group(3) == null ? ApiServer.catalog.named(match.group(2)) : ApiServer.catalog.printing(match.group(3), match.group(4));
        if (card != null && !card.getString("name").equalsIgnoreCase(match.group(2).trim())) card = null;
        if (card == null) reason = "Line " + (index + 1) + ": " + match.group(2) + (match.group(3) == null ? "" : " (" + match.group(3) + ") " + match.group(4)) + " is not in the catalog";
        else if (quantity < 1) reason = "Line " + (index + 1) + ": use at least one copy";
        else if (!legal(deck, card)) reason = "Line " + (index + 1) + ": " + card.getString("name") + " is not legal in " + deck.getString("format_key");
      }
      if (reason != null) {
        errors.put(reason);
        rejected.put(new JSONObject().put("quantity", quantity).put("name", match.matches() ? match.group(2) : line).put("reason", reason));
        continue;
      }
      String finish = "F".equals(match.group(5)) ? "foil" : "E".equals(match.group(5)) ? "etched" : "normal";
      resolved.put(new JSONObject().put("quantity", quantity).put("canonical_name", card.getString("name")).put("resolved_set_code", card.getString("set_code"))
        .put("resolved_collector_number", card.getString("collector_number")).put("section", section).put("finish", finish).put("scryfall_id", card.getString("scryfall_id")));
    }
    return new JSONObject().put("ok", errors.length() == 0).put("errors", errors).put("resolved", resolved).put("rejected", rejected);
  }

  static JSONObject preview(JSONObject deck, String text) throws Exception {
    JSONObject parsed = parse(deck, text);
    parsed.remove("rejected");
    return parsed;
  }

  static JSONArray parsed(JSONObject preview) throws Exception {
    JSONArray cards = new JSONArray(), resolved = preview.getJSONArray("resolved");
    for (int i = 0; i < resolved.length(); i++) {
      JSONObject row = resolved.getJSONObject(i);
      cards.put(new JSONObject().put("scryfall_id", row.getString("scryfall_id")).put("quantity", row.getInt("quantity")).put("section", row.getString("section")).put("finish", row.getString("finish")));
    }
    return cards;
  }

  /** Adds cards to a list, one entry per printing, section and finish. */
  static JSONArray merge(JSONArray existing, JSONArray added) throws Exception {
    Map<String, JSONObject> entries = new LinkedHashMap<>();
    for (JSONArray list : new JSONArray[] {existing, added}) for (int i = 0; i < list.length(); i++) {
      JSONObject card = list.getJSONObject(i);
      String key = key(card);
      JSONObject entry = entries.get(key);
      if (entry == null) entries.put(key, new JSONObject(card.toString()));
      else entry.put("quantity", entry.getInt("quantity") + card.getInt("quantity"));
    }
    JSONArray merged = new JSONArray();
    for (JSONObject entry : entries.values()) merged.put(entry);
    return merged;
  }

  private static String key(JSONObject card) { return card.optString("scryfall_id") + "|" + card.optString("section") + "|" + card.optString("finish"); }

  private static boolean basic(JSONObject card) { return card.optString("type_line").startsWith("Basic Land"); }

  /** Copies of one card name the rules allow, or 0 for no limit. */
  static int limit(JSONObject deck, JSONObject card) throws Exception {
    String rules = rules(deck);
    if (basic(card) || rules.equals("sealed") || rules.equals("freeform")) return 0;
    if (rules.equals("commander") || card.optString("legal_" + rules).equals("restricted")) return 1;
    return 4;
  }

  static int minimum(JSONObject deck) throws Exception {
    switch (rules(deck)) {
      case "commander": return 100;
      case "sealed": return 40;
      case "freeform": return 0;
      default: return 60;
    }
  }

  static JSONArray issues(JSONObject deck, JSONArray cards) throws Exception {
    JSONArray issues = new JSONArray();
    boolean commander = rules(deck).equals("commander");
    int counted = 0, side = 0;
    Map<String, Integer> copies = new TreeMap<>(); Map<String, JSONObject> named = new LinkedHashMap<>();
    for (int i = 0; i < cards.length(); i++) {
      JSONObject entry = cards.getJSONObject(i), card = ApiServer.catalog.byId(entry.getString("scryfall_id"));
      if (entry.getString("section").equals("sideboard")) side += entry.getInt("quantity"); else counted += entry.getInt("quantity");
      copies.merge(card.getString("name"), entry.getInt("quantity"), Integer::sum); named.put(card.getString("name"), card);
    }
    if (commander && counted + side != 100) issues.put("The deck has " + (counted + side) + " cards; Commander decks need exactly 100.");
    else if (!commander && counted < minimum(deck)) issues.put("The main deck has " + counted + " cards; at least " + minimum(deck) + " are needed.");
    if (!commander && minimum(deck) == 60 && side > 15) issues.put("The sideboard has " + side + " cards; at most 15 are allowed.");
    for (Map.Entry<String, Integer> entry : copies.entrySet()) {
      int limit = limit(deck, named.get(entry.getKey()));
      if (limit > 0 && entry.getValue() > limit) issues.put(entry.getKey() + ": " + entry.getValue() + " copies; the limit is " + limit + ".");
    }
    return issues;
  }

  /** DeckText's form: sections by name, each followed by its lines. */
  static String text(JSONArray cards) throws Exception {
    Map<String, StringBuilder> sections = new TreeMap<>();
    for (int i = 0; i < cards.length(); i++) {
      JSONObject entry = cards.getJSONObject(i), card = ApiServer.catalog.byId(entry.getString("scryfall_id"));
      sections.computeIfAbsent(entry.getString("section"), key -> new StringBuilder()).append(entry.getInt("quantity")).append(' ').append(card.getString("name"))
        .append(" (").append(card.getString("set_code")).append(") ").append(card.getString("collector_number"))
        .append(entry.getString("finish").equals("foil") ? " *F*" : entry.getString("finish").equals("etched") ? " *E*" : "").append('\n');
    }
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, StringBuilder> section : sections.entrySet()) out.append(section.getKey()).append('\n').append(section.getValue()).append('\n');
    return out.toString().trim();
  }

  /** Proposes a list that merges repeated lines, drops unreadable ones, keeps copy limits and reaches the minimum size. */
  static JSONObject optimize(JSONObject deck, String text) throws Exception {
    JSONObject parsed = parse(deck, text);
    JSONArray changes = new JSONArray(), resolved = parsed.getJSONArray("resolved"), rejected = parsed.getJSONArray("rejected");
    for (int i = 0; i < rejected.length(); i++) {
      JSONObject line = rejected.getJSONObject(i);
      changes.put(new JSONObject().put("action", "remove").put("quantity", line.getInt("quantity")).put("name", line.getString("name")).put("reason", line.getString("reason")));
    }
    JSONArray cards = merge(new JSONArray(), parsed(parsed));
    Map<String, Integer> lines = new LinkedHashMap<>();
    for (int i = 0; i < resolved.length(); i++) lines.merge(key(resolved.getJSONObject(i)), 1, Integer::sum);
    for (int i = 0; i < cards.length(); i++) if (lines.get(key(cards.getJSONObject(i))) > 1)
      changes.put(new JSONObject().put("action", "merge").put("quantity", cards.getJSONObject(i).getInt("quantity")).put("name", ApiServer.catalog.byId(cards.getJSONObject(i).getString("scryfall_id")).getString("name")).put("reason", lines.get(key(cards.getJSONObject(i))) + " repeated lines combined into one."));
    Map<String, Integer> seen = new LinkedHashMap<>();
    for (int i = 0; i < cards.length(); i++) {
      JSONObject entry = cards.getJSONObject(i), card = ApiServer.catalog.byId(entry.getString("scryfall_id"));
      int limit = limit(deck, card), before = seen.getOrDefault(card.getString("name"), 0), keep = limit == 0 ? entry.getInt("quantity") : Math.max(0, Math.min(entry.getInt("quantity"), limit - before));
      if (keep < entry.getInt("quantity")) changes.put(new JSONObject().put("action", "cut").put("quantity", entry.getInt("quantity") - keep).put("name", card.getString("name")).put("reason", "Over the limit of " + limit + (limit == 1 ? " copy." : " copies.")));
      seen.put(card.getString("name"), before + keep);
      entry.put("quantity", keep);
    }
    JSONArray proposed = new JSONArray();
    for (int i = 0; i < cards.length(); i++) if (cards.getJSONObject(i).getInt("quantity") > 0) proposed.put(cards.getJSONObject(i));
    int size = 0; Map<Character, Integer> colours = new LinkedHashMap<>();
    for (int i = 0; i < proposed.length(); i++) {
      JSONObject entry = proposed.getJSONObject(i);
      if (!entry.getString("section").equals("sideboard")) size += entry.getInt("quantity");
      for (char symbol : ApiServer.catalog.byId(entry.getString("scryfall_id")).getString("mana_cost").toCharArray()) if ("WUBRG".indexOf(symbol) >= 0) colours.merge(symbol, entry.getInt("quantity"), Integer::sum);
    }
    if (size > 0 && size < minimum(deck)) {
      char colour = colours.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse('W');
      JSONObject land = ApiServer.catalog.named(new String[] {"Plains", "Island", "Swamp", "Mountain", "Forest"}["WUBRG".indexOf(colour)]);
      int missing = minimum(deck) - size;
      proposed = merge(proposed, new JSONArray().put(new JSONObject().put("scryfall_id", land.getString("scryfall_id")).put("quantity", missing).put("section", "main").put("finish", "normal")));
      changes.put(new JSONObject().put("action", "add").put("quantity", missing).put("name", land.getString("name")).put("reason", "Brings the deck to " + minimum(deck) + " cards in its most used colour."));
    }
    JSONArray items = new JSONArray();
    for (String[] mechanic : MECHANICS) {
      int count = 0;
      for (int i = 0; i < proposed.length(); i++)
        if (Pattern.compile("\\b" + mechanic[0] + "\\b", Pattern.CASE_INSENSITIVE).matcher(ApiServer.catalog.byId(proposed.getJSONObject(i).getString("scryfall_id")).getString("oracle_text")).find())
          count += proposed.getJSONObject(i).getInt("quantity");
      if (count > 0) items.put(new JSONObject().put("name", mechanic[0]).put("count", count).put("guidance", mechanic[1]));
    }
    return new JSONObject().put("text", text(proposed)).put("note", changes.length() == 0 ? "No changes needed." : "Proposed " + changes.length() + " changes.")
      .put("reasoning", new JSONObject().put("mechanics", new JSONObject().put("rules_date", "2026-09-25").put("items", items)))
      .put("changes", changes).put("validation", new JSONObject().put("issues", issues(deck, proposed)));
  }
}
