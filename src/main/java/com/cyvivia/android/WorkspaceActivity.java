/*
 * Shows the signed-in user's saved decks or event pools, either as a list or as one item's detail,
 * chosen by the "pool" extra and the current target id, where 0 means the list. load first draws
 * any per-user cached copy younger than thirty days, then fetches from the server on the worker
 * and redraws on the UI thread, caching the fresh result. render rebuilds every row and sets
 * detail and exportText, which duplicate, sharing and the text-file export read afterwards. The
 * busy flag lets only one load or duplicate run at a time.
 */
package com.cyvivia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkspaceActivity extends NativeActivity {
    /**
     * True for event pools, false for decks. It picks routes, cache keys, labels and JSON field
     * names throughout.
     */
    private boolean pool;
    /**
     * Id of the shown item; 0 selects the list view in render and the collection route.
     */
    private long target;
    private JSONObject detail;
    private String exportText = "";
    /**
     * Set while a load or duplicate request is running; load returns at once while it is set, so
     * pressing Refresh during a fetch does nothing.
     */
    private boolean busy;
    private LinearLayout rows;
    private SharedPreferences cache;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When uid is 0 no screen is built and nothing is loaded.
        if (uid == 0) return;
        pool = getIntent().getBooleanExtra("pool", false);
        cache = NativeSync.store(this, uid);
        label(pool ? "Events" : "Decks");
        label(pool ? "Your draft, sealed, league and mixed-set card pools." : "Your saved decklists and physically assigned cards, reconciled by the server.");
        if (!pool) button("Build Commander deck", () -> NativeNavigation.open(this, "/?view=inventory&collectionMode=builder"));
        button(pool ? "Create event pool" : "Create deck", () -> startActivity(new Intent(this, CreateWorkspaceActivity.class).putExtra("pool", pool)));
        button("Import cards", () -> startActivity(new Intent(this, ImportActivity.class)));
        button("Refresh", () -> load(target));
        rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); box.addView(rows);
        // Saved state wins over the launch extra, so after recreation the same item reopens.
        target = saved == null ? getIntent().getLongExtra("target", 0) : saved.getLong("target", 0);
        load(target);
    }

    /**
     * For example, a pool with id 7 gives "/api/pools/7", and id 0 gives "/api/pools".
     */
    private String route(long id) { return (pool ? "/api/pools" : "/api/decks") + (id == 0 ? "" : "/" + id); }

    private void load(long id) {
        if (busy) return;
        target = id;
        // The key is, for example, "workspace_deck_0" for the deck list; every key shares the
        // "workspace_" prefix that the eviction step below counts.
        String key = "workspace_" + (pool ? "pool" : "deck") + "_" + id;
        boolean cached = false;
        try {
            String saved = cache.getString(key, null);
            if (saved != null) {
                JSONObject wrapper = new JSONObject(saved);
                // The window is 30 days, or 2,592,000,000 ms; the 30L keeps the product in long,
                // because it would overflow an int. A wrapper with bad JSON, a missing field or an
                // old time is skipped and the screen waits for the network.
                if (System.currentTimeMillis() - wrapper.getLong("time") < 30L * 24 * 60 * 60 * 1000) {
                    render(wrapper.getJSONObject("data"));
                    cached = true;
                }
            }
        } catch (Exception ignored) {}
        // Copied into a final local so the lambdas can read it; it selects the status text for
        // both the loading and the failure case.
        final boolean fallbackAvailable = cached;
        status.setText(fallbackAvailable ? "Saved on device — checking for updates…" : "Loading…");
        busy = true;
        worker.execute(() -> {
            try {
                JSONObject result = ApiClient.request(route(id), null);
                runOnUiThread(() -> {
                    // Skips all UI work when alive() is false by the time the response arrives.
                    if (!alive()) return;
                    busy = false;
                    try {
                        render(result);
                        List<String> keys = new ArrayList<>();
                        for (String item : cache.getAll().keySet()) if (item.startsWith("workspace_")) keys.add(item);
                        SharedPreferences.Editor editor = cache.edit();
                        // Evict one cached workspace once 20 are stored
                        if (keys.size() >= 20 && !keys.contains(key)) editor.remove(keys.get(0));
                        // Stores the same {time, data} wrapper that the cache read above expects.
                        editor.putString(key, new JSONObject().put("time", System.currentTimeMillis()).put("data", result).toString()).apply();
                        status.setText("Updated just now");
                    }
                    catch (Exception e) { error(e); }
                });
            } catch (Exception e) {
                // On failure any cached render already drawn stays on screen; only the status text
                // changes.
                runOnUiThread(() -> { if (alive()) { busy = false; status.setText(fallbackAvailable ? "Saved version — update unavailable. Changes require a connection." : "Unable to load. Reconnect and refresh; your server data is unchanged."); } });
            }
        });
    }

    private TextView rowLabel(String text) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextSize(16); view.setTextColor(0xffede8da); view.setPadding(dp(12), dp(8), dp(12), dp(8));
        return view;
    }

    private Button rowButton(String text, Runnable action) {
        Button button = new Button(this); button.setText(text); NativeStyle.action(this, button); button.setMinHeight(dp(48));
        rows.addView(button);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Throws on a missing "items" array or a malformed entry; load's network path passes such
     * errors to error(e), and its cache path ignores them.
     */
    private void render(JSONObject data) throws Exception {
        rows.removeAllViews();
        // With target 0 the data is the list response; each row button, when tapped, loads that
        // item's id.
        if (target == 0) {
            JSONArray items = data.getJSONArray("items");
            if (items.length() == 0) rows.addView(rowLabel("Nothing saved yet. Import a decklist or event pool to get started."));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i); long id = item.getLong("id");
                rowButton(item.optString("name") + "\n" + (pool ? item.optString("set_code") : item.optString("format_key")) + " · " + item.optInt(pool ? "card_count" : "decklist_count") + " cards", () -> load(id));
            }
            return;
        }
        detail = data; rowButton(pool ? "All event pools" : "All decks", () -> load(0)); rows.addView(rowLabel(data.optString("name")));
        // Decks prefer "editor_cards", then fall back to "cards", then to an empty array, so the
        // rest of the method never sees null.
        JSONArray cards = data.optJSONArray(pool ? "cards" : "editor_cards");
        if (cards == null) cards = data.optJSONArray("cards");
        if (cards == null) cards = new JSONArray();
        StringBuilder copy = new StringBuilder(); int count = 0; String section = "";
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i); int quantity = card.optInt("quantity", 1); count += quantity;
            // A section header is written only when the section differs from the previous card's,
            // so cards that are not grouped by section repeat headers. For example, main, main,
            // sideboard gives "\nmain\n…\nsideboard\n…".
            String cardSection = card.optString("section", "main"); if (!cardSection.equals(section)) { section = cardSection; copy.append('\n').append(section).append('\n'); }
            copy.append(quantity).append(' ').append(card.optString("name")).append(" (").append(card.optString("set_code").toUpperCase(Locale.ROOT)).append(") ").append(card.optString("collector_number")).append('\n');
        }
        // Only pools export the text built above; decks use DeckText.format on the whole response.
        exportText = pool ? copy.toString().trim() : DeckText.format(data);
        rows.addView(rowLabel(count + " cards · " + (pool ? "event pool" : data.optString("format_key"))));
        if (pool) rowButton("Build Sealed / Prerelease deck", this::buildPool);
        if (!pool) {
            JSONObject validation = data.optJSONObject("validation");
            if (validation != null) {
                JSONArray issues = validation.optJSONArray("issues");
                if (issues != null) for (int i = 0; i < issues.length(); i++) rows.addView(rowLabel("Needs attention: " + issues.optString(i)));
            }
            int unlisted = data.optInt("unlisted_assigned_copies");
            if (unlisted > 0) rows.addView(rowLabel(unlisted + " physically assigned copies are included in this view but not yet saved in the decklist."));
            // target is read when the button is pressed; render always runs in load after target
            // is set, so it is the shown deck.
            rowButton("Edit decklist", () -> startActivity(new Intent(this, DeckEditorActivity.class).putExtra("deck", target)));
            rowButton("Make a copy", this::duplicate);
        }
        // Request code 51 is matched in onActivityResult; the suggested name looks like
        // "mtgcc-deck-7.txt".
        rowButton("Export text file", () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "mtgcc-" + (pool ? "pool" : "deck") + "-" + target + ".txt"), 51));
        rowButton("Share decklist", () -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, exportText), "Share card list")));
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            rows.addView(rowLabel(card.optInt("quantity", 1) + " × " + card.optString("name") + "\n" + card.optString("set_code").toUpperCase(Locale.ROOT) + " #" + card.optString("collector_number") + " · " + card.optString("section", "pool") + "\n" + card.optString("type_line")));
        }
    }

    private void buildPool() {
        NativeNavigation.open(this, "/?view=pools");
    }

    private void duplicate() {
        // detail is null until a detail view has been rendered.
        if (busy || detail == null) return;
        EditText name = new EditText(this); name.setHint("New deck name"); name.setText(detail.optString("name") + " copy");
        // Captures the id now, so a later change of target before the dialog is confirmed does not
        // change which deck is copied.
        long id = target;
        new AlertDialog.Builder(this).setTitle("Copy saved decklist").setMessage("Creates a new deck. Physical collection assignments stay with the original.").setView(name)
            .setNegativeButton("Cancel", null).setPositiveButton("Create copy", (dialog, which) -> {
            // The trimmed name must be 1 to 120 characters; otherwise the dialog closes without a
            // request.
            String value = name.getText().toString().trim(); if (value.isEmpty() || value.length() > 120) { status.setText("Use a name of 1–120 characters."); return; }
            busy = true;
            // Opens the new deck by the id in the response, or reopens the original when that
            // field is absent.
            worker.execute(() -> { try { JSONObject result = ApiClient.request("/api/decks/" + id + "/duplicate", new JSONObject().put("name", value)); runOnUiThread(() -> { if (alive()) { busy = false; load(result.optLong("id", id)); } }); } catch (Exception e) { runOnUiThread(() -> busy = false); error(e); } });
        }).show();
    }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // 51 is the request code of the "Export text file" document picker
        if (request == 51 && code == RESULT_OK && data != null) {
            // Snapshot taken on the UI thread, so a render that runs during the write does not
            // change what is saved.
            String copy = exportText;
            // A null stream is turned into an IOException so it reaches the same error path as a
            // failed write.
            worker.execute(() -> { try (OutputStream stream = getContentResolver().openOutputStream(data.getData())) { if (stream == null) throw new IOException(); stream.write(copy.getBytes(StandardCharsets.UTF_8)); runOnUiThread(() -> { if (alive()) status.setText("Text file exported."); }); } catch (Exception e) { error(e); } });
        }
    }

    /**
     * Pairs with onCreate, which reads "target" from the saved bundle before the launch extra.
     */
    @Override protected void onSaveInstanceState(Bundle out) { out.putLong("target", target); super.onSaveInstanceState(out); }
}
