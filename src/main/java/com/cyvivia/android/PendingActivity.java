/*
 * Screen for the signed-in user's queued offline additions, built on NativeActivity's label,
 * button, status, worker and uid members. It runs a sync on the worker and shows the remaining
 * count, and it exports the raw queue as JSON through the system document picker. It also resolves
 * a recorded quantity conflict by giving that entry a reviewed expected_quantity and a new
 * operation id, then rescheduling the upload job. When uid is 0, nothing beyond the base setup is
 * built.
 */
package com.cyvivia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PendingActivity extends NativeActivity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); if (uid == 0) return; label("Pending additions");
        label("Entries sync only to this account. Changed quantities require review. Export before signing out: sign-out clears private device data.");
        button("Synchronize now", () -> { status.setText("Synchronizing…"); worker.execute(() -> {
            // The result is shown back on the UI thread only while alive() holds, and the
            // remaining count is read again at that point.
            try { String result = NativeSync.sync(this); runOnUiThread(() -> { if (alive()) status.setText(result + " " + NativeSync.pending(this, uid).length() + " remaining."); }); }
            catch (Exception caused) { error(caused); }
        }); });
        // Request code 61 is matched in onActivityResult to write the chosen file.
        button("Export pending entries", () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "mtgcc-pending-intake.json"), 61));
        button("Review quantity conflict", this::review); status.setText(NativeSync.pending(this, uid).length() + " pending additions. " + NativeSync.store(this, uid).getString("sync_status", ""));
    }
    private void review() {
        SharedPreferences preferences = NativeSync.store(this, uid); String id = preferences.getString("conflict_id", null);
        // conflict_id is set only after a 409 and cleared by a later successful sync or a saved
        // review.
        if (id == null) { status.setText("No confirmed quantity conflict. Unknown outcomes retain their operation IDs for safe retry."); return; }
        // The field is prefilled with the quantity the server reported, or 0 if none was stored.
        EditText entry = new EditText(this); entry.setInputType(InputType.TYPE_CLASS_NUMBER); entry.setText(String.valueOf(preferences.getInt("conflict_quantity", 0)));
        new AlertDialog.Builder(this).setTitle("Review changed quantity").setMessage("The server rejected this addition without applying it. Verify the current quantity in the exact printing, finish, condition, language and location bucket, then confirm the reviewed quantity below.")
            .setView(entry).setNegativeButton("Keep pending", null).setPositiveButton("Retry reviewed addition", (dialog, answer) -> { try {
                // Holding the NativeSync class lock keeps this edit from interleaving with enqueue
                // or sync's removal step. Empty, non-numeric or negative input, an id no longer in
                // the queue, or a failed commit all throw and leave the stored queue unchanged. A
                // fresh operation_id makes the retry a new operation.
                synchronized (NativeSync.class) { JSONArray queue = NativeSync.pending(this, uid); boolean updated = false; for (int index = 0; index < queue.length(); index++) { JSONObject item = queue.getJSONObject(index); if (item.getString("operation_id").equals(id)) { int expected = Integer.parseInt(entry.getText().toString()); if (expected < 0) throw new Exception(); item.put("expected_quantity", expected).put("operation_id", UUID.randomUUID().toString()); updated = true; break; } } if (!updated || !NativeSync.store(this, uid).edit().putString("queue", queue.toString()).remove("conflict_id").commit()) throw new Exception(); }
                NativeSync.schedule(this); status.setText("Reviewed addition saved for safe retry.");
            } catch (Exception caused) { status.setText("Could not update conflict; pending entries retained."); } }).show();
    }
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data);
        // The queue is written as indented UTF-8 JSON. A null stream or any error only changes the
        // status text and leaves the queue untouched.
        if (request == 61 && result == RESULT_OK && data != null) try (OutputStream stream = getContentResolver().openOutputStream(data.getData())) { if (stream == null) throw new Exception(); stream.write(NativeSync.pending(this, uid).toString(2).getBytes(StandardCharsets.UTF_8)); status.setText("Pending entries exported. Keep this file private."); } catch (Exception caused) { status.setText("Export failed; pending entries remain saved."); }
    }
}
