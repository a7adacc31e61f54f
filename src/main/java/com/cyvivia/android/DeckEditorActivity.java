/*
 * Lets a user edit one server deck as plain text, keeping an on-device draft and the server edit
 * version that draft started from under per-deck preference keys. load fetches the deck and
 * decides whether the stored draft or the server text wins. check previews the draft on the server
 * and, after the user confirms, hands the same snapshot to apply, which saves it over the deck or
 * as a separate deck. optimize asks the server for a proposed list the user may take into the
 * draft. The busy flag keeps these network steps from overlapping, and each UI callback returns
 * early when alive() is false.
 */
package com.cyvivia.android;

import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import org.json.JSONObject;

public final class DeckEditorActivity extends NativeActivity {
    /**
     * Deck id being edited; replaced by the saved deck's id after a save, so work on a copy
     * continues under the copy's id.
     */
    private long target;
    /**
     * Edit version the draft is based on, later sent as expected_version; check only proceeds when
     * it is exactly 64 characters, so the empty default blocks previews until a load succeeds.
     */
    private String version = "";
    private EditText text;
    private EditText copyName;
    private android.widget.Button current;
    private android.widget.Button copy;
    private android.widget.Button preview;
    /**
     * True while a network step runs; load, check, optimize and apply all return early while it is
     * set.
     */
    private boolean busy;
    private android.content.SharedPreferences saved;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a uid, setup stops here and no views or preferences are created.
        if (uid == 0) return;
        // A recreated activity takes the id written by onSaveInstanceState, which differs from the
        // intent extra after saving as a copy.
        target = savedInstanceState == null
                ? getIntent().getLongExtra("deck", 0)
                : savedInstanceState.getLong("target", 0);
        // Missing or non-positive ids close the screen.
        if (target < 1) { finish(); return; }
        saved = NativeSync.store(this, uid);
        label("Edit decklist");
        label("Exact printings, finishes and commander/sideboard sections are preserved. Preview checks card legality and owned-only restrictions. Deck size and other construction issues may still need attention.");
        // Seeded from the stored draft before the watcher is attached, so this initial value is
        // not written back.
        text = field("Decklist", saved.getString(key(), ""));
        text.setMinLines(8); text.setMaxLines(14); text.setGravity(android.view.Gravity.TOP);
        // Caps the draft at 250000 characters.
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250000)});
        copyName = field("Name for a separate copy", "");
        button("Optimize draft", this::optimize);
        preview = button("Preview changes", () -> check(false, false));
        current = button("Save current deck", () -> check(true, false));
        copy = button("Save as another deck", () -> check(true, true));
        // Reload runs only after confirmation and passes discardDraft true, so the server text
        // overwrites the local draft.
        button("Reload server version", () -> new android.app.AlertDialog.Builder(this)
                .setMessage("Replace this local draft with the server decklist?")
                .setNegativeButton("Keep draft", null)
                .setPositiveButton("Reload", (dialog, which) -> load(true)).show());
        // Every edit is persisted locally so the draft survives restarts
        text.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // commit writes synchronously; the setText calls in load, optimize and apply also
                // pass through here, so server text and accepted proposals become the stored
                // draft.
                saved.edit().putString(key(), s.toString()).commit();
            }
            public void afterTextChanged(android.text.Editable s) {}
        });
        load(false);
    }

    /**
     * Draft key per deck; the same key plus "_version" holds the edit version that draft started
     * from.
     */
    private String key() { return "deck_edit_" + target; }
    /**
     * Only the three preview and save buttons are disabled; the optimize and reload paths rely on
     * the busy check inside their own methods.
     */
    private void controls(boolean value) {
        busy = value; current.setEnabled(!value); copy.setEnabled(!value); preview.setEnabled(!value);
    }

    private void load(boolean discardDraft) {
        // Returns while busy, so a reload confirmed during another request does nothing.
        if (busy) return; controls(true); status.setText("Loading deck and checking saved draft…");
        worker.execute(() -> {
            try {
                // Both the request and the formatting run on the worker thread; any failure here,
                // including a deck with no card array, lands in the offline branch.
                JSONObject deck = ApiClient.request("/api/decks/" + target, null);
                String remote = DeckText.format(deck);
                runOnUiThread(() -> {
                    if (!alive()) return;
                    controls(false);
                    // Read before version is overwritten, to detect a draft made against an older
                    // server edit.
                    String pendingVersion = saved.getString(key() + "_version", null);
                    version = deck.optString("edit_version");
                    // Example: draft stored against version A, server now at B: version stays A,
                    // the text is untouched and the stored version is not updated. With a reload,
                    // the server text replaces the draft and B is stored.
                    if (!discardDraft && saved.contains(key())) {
                        if (pendingVersion != null && !pendingVersion.equals(version)) {
                            version = pendingVersion;
                            status.setText("The server deck changed. Your draft is preserved. Reload before saving.");
                            return;
                        }
                    } else {
                        // No stored draft, or a forced reload: the server text is shown and,
                        // through the watcher, stored as the new draft.
                        text.setText(remote);
                    }
                    // Reached when there is no stored version or it matches the server, recording
                    // the base version for the current draft.
                    saved.edit().putString(key() + "_version", version).commit();
                    status.setText("Editing " + deck.optString("name") + ". Draft stays on this device until saved.");
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!alive()) return; controls(false);
                    // Falls back to the stored base version; with none, version is empty and check
                    // refuses to preview or save.
                    version = saved.getString(key() + "_version", "");
                    status.setText("Offline draft retained. Preview and saving need a connection.");
                });
            }
        });
    }

    private void check(boolean applyAfterPreview, boolean asCopy) {
        if (busy) return;
        // Both values are captured on the UI thread so the request, dialog and save all use the
        // same text even if the user keeps typing.
        String snapshot = text.getText().toString(), snapshotCopyName = copyName.getText().toString().trim();
        // A full server edit version is required before previewing or saving
        if (snapshot.trim().isEmpty() || version.length() != 64) {
            status.setText("Load a server version and enter a decklist first."); return;
        }
        // The copy name must be 1–120 characters after trimming; it is ignored when saving over
        // the current deck.
        if (asCopy && (snapshotCopyName.isEmpty() || snapshotCopyName.length() > 120)) {
            copyName.setError("Use a name of 1–120 characters"); return;
        }
        // deckId and expected are fixed now so a save confirmed later goes to the deck and version
        // that were previewed.
        final long deckId = target; controls(true);
        status.setText("Checking every line and exact printing…");
        String expected = version;
        worker.execute(() -> {
            try {
                JSONObject response = ApiClient.request("/api/decks/" + deckId + "/import-preview",
                        new JSONObject().put("text", snapshot));
                // A preview that is not ok becomes an ApiError carrying the server's errors array,
                // handled by the catch below, so no dialog opens.
                if (!response.optBoolean("ok")) throw new ApiClient.ApiError(400,
                        "Fix unresolved, ignored or illegal entries before saving: " + response.optJSONArray("errors"), response);
                org.json.JSONArray cards = response.getJSONArray("resolved");
                StringBuilder resolved = new StringBuilder();
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject card = cards.getJSONObject(i);
                    // One line per resolved card, e.g. quantity 4, canonical name X, section main
                    // gives "4 × X · main"; a missing quantity shows 1 and a missing
                    // canonical_name falls back to name.
                    resolved.append(card.optInt("quantity", 1)).append(" × ")
                            .append(card.optString("canonical_name", card.optString("name"))).append(" · ")
                            .append(card.optString("section")).append('\n');
                }
                runOnUiThread(() -> {
                    if (!alive()) return; controls(false);
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(applyAfterPreview ? asCopy ? "Save separate deck" : "Save current deck" : "Resolved decklist")
                            .setMessage(resolved.toString())
                            .setNegativeButton("Keep editing", null)
                            .setPositiveButton(applyAfterPreview ? "Confirm save" : "Done", (dialog, which) -> {
                                // Preview-only runs just close the dialog.
                                if (applyAfterPreview) {
                                    // The draft must still equal the previewed snapshot; any edit
                                    // since then forces a new preview before saving.
                                    if (!snapshot.equals(text.getText().toString())) {
                                        status.setText("Draft changed. Preview again."); return;
                                    }
                                    // A name makes apply save a separate deck; null saves over
                                    // deckId.
                                    apply(deckId, snapshot, expected, asCopy ? snapshotCopyName : null);
                                }
                            }).show();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> { if (alive()) controls(false); }); error(exception);
            }
        });
    }

    private void optimize() {
        // This snapshot is compared again before a proposal may replace the draft.
        if (busy) return; String snapshot = text.getText().toString();
        if (snapshot.trim().isEmpty()) {
            status.setText("Enter a decklist first."); return;
        }
        controls(true); status.setText("Analyzing curve, mana and synergy…");
        worker.execute(() -> {
            try {
                JSONObject response = ApiClient.request("/api/decks/" + target + "/optimize-preview",
                        new JSONObject().put("text", snapshot).put("theme", "auto"));
                // getString throws when the response has no text, sending the run to the catch and
                // the error handler.
                String optimized = response.getString("text");
                // The dialog text starts with the note, then the mechanics, then each change as
                // "action quantity × name — reason", then validation issues, each on its own line.
                StringBuilder details = new StringBuilder(response.optString("note"));
                JSONObject reasoning = response.optJSONObject("reasoning");
                JSONObject mechanics = reasoning == null ? null : reasoning.optJSONObject("mechanics");
                if (mechanics != null) {
                    details.append("\nMechanics · rules ").append(mechanics.optString("rules_date"));
                    org.json.JSONArray items = mechanics.optJSONArray("items");
                    if (items != null) for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        details.append("\n").append(item.optString("name")).append(" × ").append(item.optInt("count"))
                                .append(" — ").append(item.optString("guidance"));
                    }
                }
                org.json.JSONArray changes = response.optJSONArray("changes");
                if (changes != null) for (int i = 0; i < changes.length(); i++) {
                    JSONObject change = changes.optJSONObject(i);
                    // Entries in changes that are not objects are skipped.
                    if (change != null) details.append("\n").append(change.optString("action")).append(" ")
                            .append(change.optInt("quantity")).append(" × ").append(change.optString("name"))
                            .append(" — ").append(change.optString("reason"));
                }
                JSONObject validation = response.optJSONObject("validation");
                if (validation != null) {
                    org.json.JSONArray issues = validation.optJSONArray("issues");
                    if (issues != null) for (int i = 0; i < issues.length(); i++) {
                        details.append("\nNeeds attention: ").append(issues.optString(i));
                    }
                }
                runOnUiThread(() -> {
                    if (!alive()) return; controls(false);
                    new android.app.AlertDialog.Builder(this).setTitle("Review optimization")
                            .setMessage(details.toString()).setNegativeButton("Keep current draft", null)
                            .setPositiveButton("Use proposed draft", (dialog, which) -> {
                                // The proposal replaces the draft only if the user has not edited
                                // since the request; version is left unchanged, so preview and
                                // save still check against the loaded edit version.
                                if (!snapshot.equals(text.getText().toString())) status.setText("Draft changed. Analyze again.");
                                else { text.setText(optimized); status.setText("Proposal loaded into your local draft. Preview and save when ready."); }
                            }).show();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> { if (alive()) controls(false); }); error(exception);
            }
        });
    }

    private void apply(long deckId, String snapshot, String expected, String forkName) {
        if (busy) return; controls(true); status.setText("Saving…");
        worker.execute(() -> {
            try {
                // expected_version is the version captured when check started.
                JSONObject body = new JSONObject().put("text", snapshot).put("expected_version", expected);
                if (forkName != null) body.put("name", forkName);
                JSONObject project = ApiClient.request("/api/decks/" + deckId + "/save-list", body).getJSONObject("project");
                String formatted = DeckText.format(project);
                runOnUiThread(() -> {
                    if (!alive()) return; controls(false);
                    // The old deck's draft keys are cleared before target changes, so after a copy
                    // the original deck's draft is removed as well.
                    saved.edit().remove(key()).remove(key() + "_version").commit();
                    // A copy takes the id from the response; without an id the current deck id is
                    // kept.
                    target = project.optLong("id", deckId); version = project.optString("edit_version");
                    // Order matters: setText runs after target is updated, so the watcher stores
                    // the formatted list under the new key, and the new version is written next to
                    // it.
                    text.setText(formatted); saved.edit().putString(key() + "_version", version).commit();
                    copyName.setText(""); status.setText("Saved " + project.optString("name") +
                            ". Physical inventory assignments were preserved.");
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!alive()) return; controls(false);
                    // Server-reported errors show their message; any other failure may have
                    // happened after the server saved, so the draft and its keys are kept.
                    status.setText(exception instanceof ApiClient.ApiError ? exception.getMessage() :
                            "Save outcome could not be confirmed. Draft retained. Check the server deck before retrying.");
                });
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Keeps the current target, including a copy's new id, for recreation in onCreate.
        outState.putLong("target", target);
        super.onSaveInstanceState(outState);
    }
}
