/*
 * Searches the card catalog by name, lists every printing returned and opens a detail dialog that
 * can pass a printing to IntakeActivity. Each search reply is cached in the per-user preferences
 * under "catalog_" plus the lowercased name, together with its save time. A cached reply under 30
 * days old is shown at once while a fresh request runs on worker; the new reply then replaces it
 * on screen and in the cache. The busy flag and the disabled button allow one request at a time.
 */
package com.cyvivia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Smart-lookup catalog. Recent search results are kept on the device and
 * shown while a fresh lookup is in progress or when offline.
 */
public final class CatalogActivity extends NativeActivity {
    private EditText query;
    private LinearLayout rows;
    private Button search;
    /**
     * True from the start of a request until its reply or failure is handled on the UI thread;
     * load returns early while it is set.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A uid of 0 means no signed-in user, and the screen stays empty.
        if (uid == 0) return;
        label("Card catalog");
        label("Search card names and review exact sets, collector numbers and rules before adding a printing to your collection. Search results you previously viewed remain on this device when offline.");
        // Restores the text stored by onSaveInstanceState when the activity is rebuilt.
        query = field("Card name", saved == null ? "" : saved.getString("query", ""));
        query.setSingleLine(true);
        search = button("Find printings", this::load);
        rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); box.addView(rows);
    }

    private void load() {
        if (busy) return;
        String name = query.getText().toString().trim();
        // Blank names and names over 160 characters are refused before any cache read or request.
        if (name.isEmpty() || name.length() > 160) {
            query.setError("Enter a name of 1–160 characters");
            return;
        }
        // Locale.ROOT lowercasing gives "Sol Ring" and "sol ring" one entry whatever the device
        // language.
        String cacheKey = CACHE_PREFIX + name.toLowerCase(Locale.ROOT);
        JSONObject cached = null;
        try {
            String serialized = NativeSync.store(this, uid).getString(cacheKey, null);
            if (serialized != null) {
                JSONObject packet = new JSONObject(serialized);
                // An entry older than CACHE_MS is not shown but stays stored until the new reply
                // overwrites it.
                if (System.currentTimeMillis() - packet.getLong("time") < CACHE_MS) {
                    JSONObject data = packet.getJSONObject("data");
                    render(data);
                    cached = data;
                }
            }
        } catch (Exception ignored) {}
        busy = true; search.setEnabled(false);
        status.setText(cached != null ? "Saved printings — checking for updates…"
            : "Searching the catalog…");
        JSONObject cachedResult = cached;
        worker.execute(() -> {
            try {
                JSONObject response = ApiClient.request(
                    "/api/cards/smart-lookup?online=false&q=" + URLEncoder.encode(name, "UTF-8"), null);
                runOnUiThread(() -> {
                    if (!alive()) return;
                    // Cleared before rendering, so the button is usable again even if render
                    // throws.
                    busy = false; search.setEnabled(true);
                    try {
                        render(response);
                        SharedPreferences preferences = NativeSync.store(this, uid);
                        ArrayList<String> keys = new ArrayList<>();
                        for (String key : preferences.getAll().keySet())
                            if (key.startsWith(CACHE_PREFIX)) keys.add(key);
                        SharedPreferences.Editor editor = preferences.edit();
                        // With 12 or more cached searches and this name not among them, one entry,
                        // the first key the map iterates, is removed before this one is added;
                        // refreshing a name already cached removes nothing.
                        if (keys.size() >= MAX_CACHE && !keys.contains(cacheKey))
                            editor.remove(keys.get(0));
                        editor.putString(cacheKey, new JSONObject()
                            .put("time", System.currentTimeMillis())
                            .put("data", response).toString()).apply();
                        status.setText("Updated printings. Tap one to review its details.");
                    } catch (Exception exception) { error(exception); }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!alive()) return;
                    busy = false; search.setEnabled(true);
                    // On failure any cached printings stay on screen, and only the message
                    // changes.
                    status.setText(cachedResult != null
                        ? "Saved printings shown — updates require a connection."
                        : "Search unavailable. Reconnect or sign in again.");
                });
            }
        });
    }

    /**
     * Replaces every row with one button per printing, or with a single notice when the array is
     * missing or empty; a non-object entry makes getJSONObject throw to the caller.
     */
    private void render(JSONObject data) throws Exception {
        rows.removeAllViews();
        JSONArray printings = data.optJSONArray("printings");
        if (printings == null || printings.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText("No printings found. Check the card name.");
            empty.setTextColor(Color.WHITE); rows.addView(empty); return;
        }
        for (int i = 0; i < printings.length(); i++) {
            JSONObject card = printings.getJSONObject(i);
            Button row = new Button(this);
            NativeStyle.action(this, row);
            // Two-line label: the name, then the set name (or code), the upper-case set code and
            // the collector number.
            row.setText(card.optString("name") + "\n" +
                card.optString("set_name", card.optString("set_code")) + " · " +
                card.optString("set_code").toUpperCase(Locale.ROOT) + " #" +
                card.optString("collector_number"));
            rows.addView(row);
            row.setOnClickListener(v -> review(card));
        }
    }

    /**
     * Builds a text summary of the printing and offers to open IntakeActivity with its full JSON.
     */
    private void review(JSONObject card) {
        StringBuilder details = new StringBuilder()
            .append(card.optString("set_name", card.optString("set_code")))
            .append(" #").append(card.optString("collector_number")).append("\n")
            .append(card.optString("mana_cost")).append("\n")
            .append(card.optString("type_line")).append("\n\n")
            .append(card.optString("oracle_text"));
        for (String format : new String[]{"commander", "standard", "pioneer", "modern",
                                          "pauper", "legacy", "vintage"}) {
            String legality = card.optString("legal_" + format);
            // Formats with no legal_ field are left out, and underscores become spaces, so
            // "not_legal" shows as "not legal".
            if (!legality.isEmpty())
                details.append("\n").append(format).append(": ")
                    .append(legality.replace('_', ' '));
        }
        details.append("\n\nVerify the physical card's finish and language before adding it.");
        new AlertDialog.Builder(this)
            .setTitle(card.optString("name")).setMessage(details.toString())
            .setNegativeButton("Close", null)
            .setPositiveButton("Review collection addition", (dialog, choice) ->
                startActivity(new Intent(this, IntakeActivity.class)
                    .putExtra("card", card.toString())))
            .show();
    }

    /**
     * onCreate puts this value back into the query field. With no signed-in user the field was
     * never built, and nothing is stored.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        if (query != null) state.putString("query", query.getText().toString());
        super.onSaveInstanceState(state);
    }

    // Cached searches: key prefix, how many are kept, and how long one stays valid.
    private static final String CACHE_PREFIX = "catalog_";
    private static final int MAX_CACHE = 12;
    /**
     * 30 × 24 × 60 × 60 × 1,000 = 2,592,000,000 ms, which is beyond the int maximum, so the 30L
     * literal makes the product a long and keeps it from overflowing.
     */
    private static final long CACHE_MS = 30L * 24 * 60 * 60 * 1_000;
}
