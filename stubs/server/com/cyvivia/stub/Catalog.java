package com.cyvivia.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the server stand-in: the card catalog from stubs/data/catalog.json, with name lookup and
 * a stand-in for artwork matching that reads the printed name from the photo with tesseract.
 */
final class Catalog {
  private final Map<String, JSONObject> byId = new LinkedHashMap<>();

  /** Each printing row: name, set code, set name, number, mana cost, type, rules text, legality codes, price. */
  Catalog(JSONObject source) throws Exception {
    JSONArray order = source.getJSONArray("legal_order"), rows = source.getJSONArray("printings");
    JSONObject codes = source.getJSONObject("legal_codes");
    for (int i = 0; i < rows.length(); i++) {
      JSONArray row = rows.getJSONArray(i);
      // The stand-in's own stable id for a printing, derived from its set and number.
      String id = UUID.nameUUIDFromBytes(("printing:" + row.getString(1) + "/" + row.getString(3)).getBytes(StandardCharsets.UTF_8)).toString();
      JSONObject card = new JSONObject().put("scryfall_id", id).put("name", row.getString(0)).put("set_code", row.getString(1)).put("set_name", row.getString(2))
        .put("collector_number", row.getString(3)).put("mana_cost", row.getString(4)).put("type_line", row.getString(5)).put("oracle_text", row.getString(6)).put("price", row.get(8));
      for (int f = 0; f < order.length(); f++) card.put("legal_" + order.getString(f), codes.getString(String.valueOf(row.getString(7).charAt(f))));
      byId.put(id, card);
    }
  }

  JSONObject byId(String id) { return byId.get(id); }

  JSONObject printing(String set, String number) throws Exception {
    for (JSONObject card : byId.values()) if (card.getString("set_code").equalsIgnoreCase(set) && card.getString("collector_number").equalsIgnoreCase(number)) return card;
    return null;
  }

  /** Printings whose name holds the text, any case; exact names first. */
  JSONArray lookup(String text) throws Exception {
    String needle = text.trim().toLowerCase(Locale.ROOT);
    List<JSONObject> exact = new ArrayList<>(), partial = new ArrayList<>();
    if (!needle.isEmpty()) for (JSONObject card : byId.values()) {
      String name = card.getString("name").toLowerCase(Locale.ROOT);
      if (name.equals(needle)) exact.add(card); else if (name.contains(needle)) partial.add(card);
    }
    JSONArray result = new JSONArray();
    for (JSONObject card : exact) result.put(publicCard(card));
    for (JSONObject card : partial) result.put(publicCard(card));
    return result;
  }

  static JSONObject publicCard(JSONObject card) throws Exception {
    JSONObject copy = new JSONObject(card.toString());
    copy.remove("price");
    return copy;
  }

  /** The first printing of an exact name, any case. */
  JSONObject named(String name) throws Exception {
    for (JSONObject card : byId.values()) if (card.getString("name").equalsIgnoreCase(name.trim())) return card;
    return null;
  }

  /** Mana value of a cost such as {2}{U}{U}: numbers count their value, X counts 0, other symbols 1. */
  static int manaValue(String cost) {
    int total = 0;
    for (String symbol : cost.replace("}", "").split("\\{")) {
      if (symbol.isEmpty() || symbol.equals("X")) continue;
      total += symbol.matches("\\d+") ? Integer.parseInt(symbol) : 1;
    }
    return total;
  }

  /** Reads the photo's text with tesseract and ranks printings by how close their names come to a line of it. */
  JSONArray visualMatch(byte[] jpeg) throws Exception {
    List<String> lines = new ArrayList<>();
    File image = null;
    try {
      image = File.createTempFile("visual-match", ".jpg");
      Files.write(image.toPath(), jpeg);
      Process tesseract = new ProcessBuilder("tesseract", image.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = tesseract.getInputStream()) { in.transferTo(out); }
      tesseract.waitFor();
      for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) if (!line.trim().isEmpty()) lines.add(normal(line));
    } catch (Exception failure) {
      throw new ApiServer.Fail(422, "The photo could not be read.");
    } finally { if (image != null) image.delete(); }
    List<JSONObject> ranked = new ArrayList<>();
    for (JSONObject card : byId.values()) {
      double best = 0;
      String name = normal(card.getString("name"));
      for (String line : lines) best = Math.max(best, similarity(line, name));
      if (best >= 0.5) ranked.add(new JSONObject().put("name", card.getString("name")).put("set_code", card.getString("set_code")).put("collector_number", card.getString("collector_number")).put("confidence", (int) Math.round(best * 100)));
    }
    ranked.sort((a, b) -> b.optInt("confidence") - a.optInt("confidence"));
    JSONArray result = new JSONArray();
    for (int i = 0; i < Math.min(5, ranked.size()); i++) result.put(ranked.get(i));
    return result;
  }

  private static String normal(String text) { return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", "").trim(); }

  /** 1 minus the edit distance over the longer length. */
  static double similarity(String a, String b) {
    int[] previous = new int[b.length() + 1], current = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) previous[j] = j;
    for (int i = 1; i <= a.length(); i++) {
      current[0] = i;
      for (int j = 1; j <= b.length(); j++)
        current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
      int[] swap = previous; previous = current; current = swap;
    }
    int longest = Math.max(a.length(), b.length());
    return longest == 0 ? 0 : 1 - (double) previous[b.length()] / longest;
  }
}
