/*
 * Turns a deck JSON object into the editable text used by the editor, with cards grouped under
 * section headers and one printing per line.
 */
package com.cyvivia.android;

import org.json.JSONObject;

final class DeckText {
    static String format(JSONObject deck) throws org.json.JSONException {
        org.json.JSONArray rows = deck.optJSONArray("editor_cards");
        // Prefers editor_cards; if that is absent and cards is missing too, getJSONArray throws.
        if (rows == null) rows = deck.getJSONArray("cards");
        // TreeMap orders section headers alphabetically; rows keep their input order within a
        // section, and rows without a section go under "main".
        java.util.Map<String, java.util.List<JSONObject>> sections = new java.util.TreeMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            sections.computeIfAbsent(row.optString("section", "main"), s -> new java.util.ArrayList<>()).add(row);
        }
        StringBuilder out = new StringBuilder();
        for (java.util.Map.Entry<String, java.util.List<JSONObject>> section : sections.entrySet()) {
            out.append(section.getKey()).append('\n');
            for (JSONObject row : section.getValue()) {
                // Example: quantity 2, name X, set "abc", number 12 and finish foil give "2 X
                // (ABC) 12 *F*"; etched adds *E*, any other finish nothing.
                out.append(row.optInt("quantity", 1)).append(' ').append(row.optString("name"))
                        .append(" (").append(row.optString("set_code").toUpperCase(java.util.Locale.ROOT))
                        .append(") ").append(row.optString("collector_number"));
                String finish = row.optString("finish", "normal");
                if (finish.equals("foil")) out.append(" *F*");
                else if (finish.equals("etched")) out.append(" *E*");
                out.append('\n');
            }
            out.append('\n');
        }
        // trim drops the blank line after the last section.
        return out.toString().trim();
    }
}
