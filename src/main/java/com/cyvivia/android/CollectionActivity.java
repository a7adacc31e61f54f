/*
 * Shows the signed-in user's card collection one page at a time, with the search text, the sort
 * choice and Previous/Next all feeding one load method. load first renders a page saved in private
 * preferences under a term|sort|page key if that copy is less than 30 days old, then fetches the
 * server page on the worker, renders it and saves it. Ticking rows fills a selection map, and the
 * bulk menu turns it into a quantity, relocation, delete or share action; a confirmed server
 * change wipes every saved page and reloads. A busy flag shared by load, the bulk actions and
 * controls disables the buttons and blocks new loads while a request is pending.
 */
package com.cyvivia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CollectionActivity extends NativeActivity {
    /**
     * Cards ticked on the current page, keyed by item id; insertion order sets the order of the
     * shared list and of the bulk request rows. Two items with the same id, or both lacking one
     * (optLong gives 0), share one entry.
     */
    private final LinkedHashMap<Long, JSONObject> selected = new LinkedHashMap<>();
    /**
     * Server sort keys, in the same order as the spinner labels built in onCreate; index 4
     * ("name", shown as A–Z) is the default on first start and whenever a restored index is out of
     * range.
     */
    private final String[] orderKeys = {"newest", "price_desc", "price_asc", "mana", "name", "type"};
    /**
     * One preferences file per user id; each value is JSON holding stored_at in milliseconds and
     * the server body under data.
     */
    private SharedPreferences cache;
    private LinearLayout rows;
    private EditText query;
    private Spinner sorting;
    private Button search, refresh, prev, next, editSelected;
    private String term = "";
    private String sortOrder = "name";
    /**
     * page is 1-based; pages comes from the last rendered pagination and stays 1 until a render,
     * which keeps Next disabled.
     */
    private int page = 1, pages = 1;
    private boolean busy;

    /**
     * Unlike the inherited single-argument label, this one is not added to the screen; render
     * places it inside a card row.
     */
    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(237, 232, 218));
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // With no signed-in user nothing is built and the view fields stay null, which onResume
        // and onSaveInstanceState allow for.
        if (uid == 0L) return;
        cache = getSharedPreferences("collection_" + uid, MODE_PRIVATE);
        if (state != null) {
            term = state.getString("query", "");
            page = state.getInt("page", 1);
        }
        label("My Collection");
        button("Browse card catalog", () -> startActivity(new Intent(this, CatalogActivity.class)));
        label("Search all your cards. Pages stay available after you view them, even when signal drops. Refresh checks for current server changes; signing out clears these private copies.");
        label("Sort by");
        sorting = new Spinner(this);
        sorting.setId(R.id.collection_sort);
        sorting.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Newest added", "Price: highest first", "Price: lowest first", "Mana value", "A–Z", "Card type"}));
        // A restored index outside 0–5, for example 7, falls back to 4.
        int index = state == null ? 4 : state.getInt("sort_index", 4);
        if (index < 0 || index >= orderKeys.length) index = 4;
        // sortOrder is set before the listener is attached, so the spinner's first selection
        // callback finds the key unchanged and does not start a second load.
        sorting.setSelection(index); sortOrder = orderKeys[index]; box.addView(sorting);
        query = field("Search your collection", term);
        query.setSingleLine(true);
        search = button("Search", () -> {
            // term is assigned before the length check, so a rejected entry still replaces the
            // stored term.
            term = query.getText().toString().trim();
            if (term.length() > 100) { query.setError("Use at most 100 characters"); return; }
            // A new search restarts at page 1, since the old page number may not exist in the new
            // results.
            page = 1; load();
        });
        refresh = button("Refresh", this::load);
        editSelected = button("Edit selected cards", this::bulkMenu);
        rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); box.addView(rows);
        LinearLayout footer = new LinearLayout(this);
        prev = new Button(this); prev.setText("Previous"); next = new Button(this); next.setText("Next");
        footer.addView(prev, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        footer.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        box.addView(footer);
        // These buttons only run when controls has enabled them, which keeps page within 1..pages;
        // for example, Previous is off on page 1.
        prev.setOnClickListener(view -> { page--; load(); });
        next.setOnClickListener(view -> { page++; load(); });
        sorting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View selected, int index, long id) {
                // Only a real change of sort key reloads, again from page 1.
                if (!sortOrder.equals(orderKeys[index])) { sortOrder = orderKeys[index]; page = 1; load(); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        load();
    }

    private void controls() {
        // The page bounds are checked here, not in the click handlers; on page 3 of 3, Next is
        // disabled.
        sorting.setEnabled(!busy); search.setEnabled(!busy); refresh.setEnabled(!busy);
        prev.setEnabled(!busy && page > 1); next.setEnabled(!busy && page < pages);
    }

    /**
     * items, pagination and pages are read before any view is cleared, so a body missing one of
     * them throws and leaves the previous rows showing.
     */
    private void render(JSONObject body, String source) throws Exception {
        JSONArray items = body.getJSONArray("items");
        JSONObject pagination = body.getJSONObject("pagination");
        pages = pagination.getInt("pages");
        rows.removeAllViews();
        // Checkboxes are rebuilt below, so a selection from an earlier page or an earlier render
        // cannot carry over.
        selected.clear();
        editSelected.setText("Edit selected cards");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            CheckBox choice = new CheckBox(this);
            choice.setText("Select " + item.optString("name"));
            choice.setTextColor(Color.WHITE);
            choice.setMinHeight(dp(48));
            // Each listener captures its own item, so ticking adds that row's JSON to the
            // selection and unticking removes it by the same id.
            choice.setOnCheckedChangeListener((view, checked) -> {
                if (checked) selected.put(item.optLong("id"), item);
                else selected.remove(item.optLong("id"));
                editSelected.setText("Edit selected cards (" + selected.size() + ")");
            });
            row.addView(choice);
            // print_style is shown when present, otherwise finish; the set code is upper-cased for
            // display only.
            row.addView(label("Qty " + item.optInt("quantity") + " · " + item.optString("set_code").toUpperCase(Locale.ROOT) + " #" + item.optString("collector_number") + " · " + item.optString("print_style", item.optString("finish")), 15));
            row.addView(label("Location: " + item.optString("storage_location", "Unassigned"), 14));
            // A null unit_value adds no line; 3.5 is shown as "$3.50", and Locale.US keeps the
            // decimal point whatever the device locale.
            if (!item.isNull("unit_value")) row.addView(label("Market value: $" + String.format(Locale.US, "%.2f", item.optDouble("unit_value")), 14));
            rows.addView(row);
        }
        // For example "Updated just now · Page 2 of 5 · 93 printings".
        status.setText(source + " · Page " + page + " of " + pages + " · " + pagination.optInt("total") + " printings" + (items.length() == 0 ? " — no matching cards" : ""));
    }

    private void load() {
        // If the signed-in user has changed, this screen's cached pages belong to someone else, so
        // it closes instead of loading.
        if (ApiClient.userId() != uid) { finish(); return; }
        if (busy) return;
        busy = true;
        controls();
        // The key combines all three inputs, so "bolt|name|2" and "bolt|price_asc|2" are saved
        // separately.
        String key = term + "|" + sortOrder + "|" + page;
        boolean showing = false;
        // A corrupt saved entry, or one that fails to render, falls into the empty catch and is
        // treated as absent.
        try {
            String stored = cache.getString(key, null);
            if (stored != null) {
                JSONObject entry = new JSONObject(stored);
                // A saved page is shown while the server copy loads, for up to 30 days.
                boolean fresh = System.currentTimeMillis() - entry.getLong("stored_at") < 30L * 24 * 60 * 60 * 1000L;
                if (fresh) { render(entry.getJSONObject("data"), "Saved on this device — checking for updates"); showing = true; }
            }
        } catch (Exception ignored) { }
        // With no saved copy shown, old rows are cleared so a previous page is not mistaken for
        // this one.
        if (!showing) { rows.removeAllViews(); status.setText("Loading this page…"); }
        // A final copy of showing, for use inside the worker callbacks.
        boolean alreadyShowing = showing;
        // The saved string is built on the worker, and all view work runs on the UI thread only if
        // the activity is still alive and the same user is signed in. busy is cleared before
        // render so controls re-enables the buttons afterwards. The page is saved only after it
        // renders without error. Once 12 entries exist the whole file is cleared before the new
        // one is put, so the 13th page saved leaves just that one. On failure the message depends
        // on whether a saved copy is already on screen.
        worker.execute(() -> { try { JSONObject data = ApiClient.collection(term, page, sortOrder); String stored = new JSONObject().put("stored_at", System.currentTimeMillis()).put("data", data).toString(); runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) { if (ApiClient.userId() != uid) { rows.removeAllViews(); finish(); return; } busy = false; try { render(data, "Updated just now"); SharedPreferences.Editor editor = cache.edit(); if (cache.getAll().size() >= 12) editor.clear(); editor.putString(key, stored).apply(); } catch (Exception parse) { status.setText("Could not read the collection response."); } controls(); } }); } catch (Exception failure) { runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) { if (ApiClient.userId() != uid) { rows.removeAllViews(); finish(); return; } busy = false; status.setText(alreadyShowing ? "Saved page shown — update unavailable. Tap Refresh when your signal improves." : "Unable to load this page. Check your connection, or sign in again if your session expired."); controls(); } }); } });
    }

    private void bulkMenu() {
        // Bulk actions need at least one ticked row and no pending request.
        if (busy || selected.isEmpty()) { status.setText("Select cards on this page first."); return; }
        new AlertDialog.Builder(this)
            .setTitle("Selected cards: " + selected.size())
            .setItems(new String[]{"Set quantity for each", "Move to one deck", "Remove from collection", "Share exact-printing list"}, (dialog, choice) -> {
                if (choice == 0) {
                    EditText amount = new EditText(this); amount.setInputType(InputType.TYPE_CLASS_NUMBER);
                    new AlertDialog.Builder(this).setTitle("Quantity for each selected entry").setView(amount)
                        .setNegativeButton("Cancel", null).setPositiveButton("Review", (picker, button) -> {
                            // Empty or non-numeric text makes parseInt throw, which lands on the
                            // same 1–9999 message as an out-of-range number.
                            try { int quantity = Integer.parseInt(amount.getText().toString()); if (quantity < 1 || quantity > 9999) throw new Exception(); confirmBulk("quantity", quantity, 0); } catch (Exception failure) { status.setText("Use a quantity from 1 to 9999."); }
                        }).show();
                } else if (choice == 1) {
                    // The deck list is fetched off the UI thread; a failure goes to the inherited
                    // error handler.
                    worker.execute(() -> { try {
                        JSONArray decks = ApiClient.request("/api/decks", null).getJSONArray("items");
                        String[] names = new String[decks.length()];
                        for (int index = 0; index < names.length; index++) names[index] = decks.getJSONObject(index).optString("name");
                        // Here selected is the picked index, shadowing the field; names and decks
                        // share positions, so it picks the matching deck id.
                        runOnUiThread(() -> { if (alive()) new AlertDialog.Builder(this).setTitle("Choose a deck for physical storage").setItems(names, (picker, selected) -> confirmBulk("relocate", 0, decks.optJSONObject(selected).optLong("id"))).setNegativeButton("Cancel", null).show(); });
                    } catch (Exception failure) { error(failure); } });
                } else if (choice == 2) confirmBulk("delete", 0, 0);
                else {
                    // One line per entry in the form "2 Name (ABC) 17", with " *F*" added only
                    // when finish is exactly "foil".
                    StringBuilder exact = new StringBuilder();
                    for (JSONObject item : selected.values()) exact.append(item.optInt("quantity")).append(" ").append(item.optString("name")).append(" (").append(item.optString("set_code")).append(") ").append(item.optString("collector_number")).append(item.optString("finish").equals("foil") ? " *F*" : "").append("\n");
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, exact.toString()), "Export selected cards"));
                }
            }).show();
    }

    /**
     * Every ticked row is sent with the quantity shown when it was rendered as expected_quantity.
     * quantity and deck_id are added only when positive, so a delete carries neither.
     */
    private void confirmBulk(String action, int quantity, long deckId) {
        try {
            JSONArray expectedRows = new JSONArray();
            // An item with no id or quantity makes getLong or getInt throw, which reaches error()
            // and shows no dialog.
            for (JSONObject item : selected.values()) expectedRows.put(new JSONObject().put("id", item.getLong("id")).put("expected_quantity", item.getInt("quantity")));
            JSONObject request = new JSONObject().put("action", action).put("rows", expectedRows);
            if (quantity > 0) request.put("quantity", quantity);
            if (deckId > 0) request.put("deck_id", deckId);
            new AlertDialog.Builder(this).setTitle("Confirm collection change")
                .setMessage(action.equals("relocate") ? "Moves all selected physical copies to this deck’s storage location. It does not change its saved decklist." : action.equals("delete") ? "Removes the selected quantities from your collection. Review before continuing." : "Sets every selected entry to " + quantity + " copies.")
                .setNegativeButton("Cancel", null).setPositiveButton("Apply", (dialog, which) -> {
                    busy = true; controls();
                    // On success every saved page is wiped, since any of them may show old
                    // quantities; busy is cleared first so the following load is not blocked. A
                    // failure other than ApiError may still have reached the server, hence the
                    // "unconfirmed" message.
                    worker.execute(() -> { try { ApiClient.request("/api/inventory/bulk", request); runOnUiThread(() -> { if (alive()) { cache.edit().clear().apply(); busy = false; selected.clear(); load(); } }); } catch (Exception failure) { runOnUiThread(() -> { if (alive()) { busy = false; controls(); status.setText(failure instanceof ApiClient.ApiError ? failure.getMessage() : "Outcome unconfirmed. Refresh before retrying this change."); } }); } });
                }).show();
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Also runs when returning to this screen, so a sign-out or account switch made elsewhere
     * closes it; rows is null when onCreate stopped early.
     */
    @Override protected void onResume() { super.onResume(); if (ApiClient.userId() != uid) { if (rows != null) rows.removeAllViews(); finish(); } }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // The spinner position is stored, not the key, and is range-checked again on restore. With
        // no signed-in user the spinner was never built, so A–Z is stored.
        super.onSaveInstanceState(outState); outState.putString("query", term); outState.putInt("page", page); outState.putInt("sort_index", sorting == null ? 4 : sorting.getSelectedItemPosition());
    }

    /**
     * The worker is shut down before teardown; any callback that still runs checks the activity
     * state before touching views.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
