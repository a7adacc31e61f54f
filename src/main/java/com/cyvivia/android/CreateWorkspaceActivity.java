/*
 * Creates either an event pool or a deck, chosen by the pool extra, then opens the new workspace
 * and closes itself. The pool form needs a name and an optional set code. The deck form loads
 * format profiles on the worker and enables its create button only once they arrive. create checks
 * the input, builds the request body, asks for confirmation and posts it, with the busy flag
 * blocking a second send.
 */
package com.cyvivia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CreateWorkspaceActivity extends NativeActivity {
    private EditText name, set;
    private Spinner format, ownership;
    /**
     * The server's format list, in the same order as the format spinner's labels, so a spinner
     * position indexes it directly.
     */
    private JSONArray profiles;
    private boolean pool, busy;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (uid == 0) return;
        pool = getIntent().getBooleanExtra("pool", false);
        label(pool ? "New event pool" : "New deck");
        label(pool ? "Name your draft, sealed, chaos, cube or league pool. Mixed sets are allowed. A pool stores opened cards; it does not run pairings or certify a Commander Draft profile." : "Choose a server-supported format. The server applies its format rules when you add, import or optimize cards.");
        name = field("Name", "");
        if (pool) {
            set = field("Set code (optional for mixed sets)", "");
            button("Create pool", this::create);
            // Pools skip the format and ownership spinners, which stay null; create's pool branch
            // never reads them.
            return;
        }
        format = new Spinner(this); box.addView(format);
        ownership = new Spinner(this);
        ownership.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Any cards", "Prefer owned cards", "Only owned cards"}));
        box.addView(ownership);
        // Disabled until the formats arrive, so create never indexes a null profiles array.
        Button created = button("Create deck", this::create); created.setEnabled(false);
        worker.execute(() -> { try {
            JSONArray items = ApiClient.request("/api/formats", null).getJSONArray("items");
            String[] labels = new String[items.length()];
            for (int index = 0; index < labels.length; index++) labels[index] = items.getJSONObject(index).optString("label");
            // profiles is assigned before the button is enabled, keeping the two in step.
            runOnUiThread(() -> { if (alive()) { profiles = items; format.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); created.setEnabled(true); status.setText("Choose the format you intend to play."); } });
        } catch (Exception failure) { error(failure); } });
    }

    private void create() {
        if (busy) return;
        String deckName = name.getText().toString().trim();
        // The trimmed name must be 1–120 characters; whitespace alone counts as empty.
        if (deckName.isEmpty() || deckName.length() > 120) { status.setText("Use a name of 1–120 characters."); return; }
        try {
            JSONObject body = new JSONObject().put("name", deckName);
            if (pool) {
                // " neo " is sent as "NEO"; an empty code is still sent, for mixed-set pools.
                String setCode = set.getText().toString().trim().toUpperCase(Locale.ROOT);
                if (setCode.length() > 10) { status.setText("Set code must be at most 10 characters."); return; }
                body.put("set_code", setCode);
            } else {
                JSONObject profile = profiles.getJSONObject(format.getSelectedItemPosition());
                // The ownership spinner's three positions map in order to any, prefer_owned and
                // owned.
                body.put("format_key", profile.getString("key")).put("ownership_mode", new String[]{"any", "prefer_owned", "owned"}[ownership.getSelectedItemPosition()]);
                // base_format is sent only when the chosen profile has a non-null value.
                if (!profile.isNull("base_format")) body.put("base_format", profile.getString("base_format"));
            }
            new AlertDialog.Builder(this).setTitle("Create " + deckName + "?").setMessage("Creates a new empty workspace. Import cards after creation.").setNegativeButton("Cancel", null).setPositiveButton("Create", (dialog, button) -> {
                // Reset only on failure. On success the screen finishes. A second confirmed dialog
                // finds busy set and sends nothing.
                if (busy) return;
                busy = true;
                worker.execute(() -> { try {
                    long requestedId = ApiClient.request(pool ? "/api/pools" : "/api/decks", body).getLong("id");
                    // A pool opens the workspace screen with the new id as target; a deck opens
                    // the editor with it as deck.
                    runOnUiThread(() -> { if (alive()) { startActivity(pool ? new Intent(this, WorkspaceActivity.class).putExtra("pool", true).putExtra("target", requestedId) : new Intent(this, DeckEditorActivity.class).putExtra("deck", requestedId)); finish(); } });
                } catch (Exception failure) { runOnUiThread(() -> { if (alive()) { busy = false; status.setText(failure instanceof ApiClient.ApiError ? failure.getMessage() : "Creation outcome unconfirmed. Check your saved workspaces before retrying."); } }); } });
            }).show();
        } catch (Exception failure) { error(failure); }
    }
}
