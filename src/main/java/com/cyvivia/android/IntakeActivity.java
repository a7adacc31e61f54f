/*
 * Shows a card passed as JSON in the "card" intent extra and collects how many copies to add, plus
 * finish, condition, language, storage location and the quantity the user already holds in that
 * bucket. Pressing save validates the numbers and queues one entry through NativeSync on the
 * device; the saved flag, kept across recreation, stops the same screen from queueing it twice.
 */
package com.cyvivia.android;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/** Collection intake. Each addition is queued on the device for sync. */
public final class IntakeActivity extends NativeActivity {
    /**
     * saved is set only after a successful enqueue and is written to the instance state so a
     * rotated screen still refuses a second save.
     */
    private boolean saved;
    @Override protected void onSaveInstanceState(Bundle state) { state.putBoolean("queued", saved); super.onSaveInstanceState(state); }
    @Override public void onCreate(Bundle state) { super.onCreate(state); if (uid == 0) return;
        saved = state != null && state.getBoolean("queued", false);
        label("Review collection addition");
        // A missing or malformed card extra throws here and only the error message is shown.
        try { JSONObject card = new JSONObject(getIntent().getStringExtra("card"));
            label(card.optString("name") + " · " + card.optString("set_code") + " #" + card.optString("collector_number"));
            label("Verify the printing, finish and language against your physical card. Existing quantity means copies in this exact location/finish/condition/language bucket. A changed quantity stops sync for review.");
            EditText copies = field("Copies to add", "1"); EditText expected = field("Existing quantity in this bucket", "0"); EditText storage = field("Storage location", ""); EditText language = field("Language code", "en");
            Spinner finishSpinner = new Spinner(this); finishSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"normal","foil","etched"})); finishSpinner.setId(R.id.native_finish); box.addView(finishSpinner);
            Spinner conditionSpinner = new Spinner(this); conditionSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"NM","LP","MP","HP","DMG"})); conditionSpinner.setId(R.id.native_condition); box.addView(conditionSpinner);
            // Copies must be 1–9999 and the existing quantity 0 or more; a non-number or a card
            // without scryfall_id lands in the catch, leaves saved false and queues nothing.
            button("Save addition for sync", () -> { if (saved) return; try { int add = Integer.parseInt(copies.getText().toString()), existing = Integer.parseInt(expected.getText().toString()); if (add < 1 || add > 9999 || existing < 0) throw new Exception(); NativeSync.enqueue(this, new JSONObject().put("scryfall_id", card.getString("scryfall_id")).put("quantity", add).put("expected_quantity", existing).put("finish", finishSpinner.getSelectedItem()).put("condition", conditionSpinner.getSelectedItem()).put("language", language.getText().toString().trim()).put("storage_location", storage.getText().toString().trim())); saved = true; status.setText("Saved safely on this device. Pending sync will retry when connected."); } catch (Exception e) { status.setText("Check quantity and printing details; addition was not saved."); } });
        } catch (Exception e) { status.setText("Choose a card match first."); }
    }
}
