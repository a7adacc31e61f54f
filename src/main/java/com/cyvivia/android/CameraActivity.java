/*
 * Builds a card-capture screen: a photo is taken with the device camera and then either read for
 * text on the device or uploaded for artwork matching, and every route ends in picking an exact
 * printing that is passed to IntakeActivity. The current photo's file name is kept under "photo"
 * in the preferences from NativeSync.store for uid. During a capture the replaced name sits under
 * "previous_photo", so onActivityResult can keep or roll back either file. OCR, decoding and
 * network calls run on worker and post their UI updates with runOnUiThread. Capture and upload
 * each start from a PermissionAcknowledgement notice whose callback does the real work.
 */
package com.cyvivia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device capture path. A captured image is sent only after a visible
 * confirmation, and the server's matches are shown for review before adding.
 */
public final class CameraActivity extends NativeActivity {
    /**
     * Current photo file in the app's files directory, or null when none is saved; background
     * tasks copy it to a local first, so reassigning it later does not change the file they read.
     */
    private File photo;
    /**
     * Content URI handed to the camera app; its last segment is the photo file name that
     * CaptureProvider resolves.
     */
    private Uri uri;
    /**
     * Holds one button per server match from identifyConfirmed and is cleared each time a new
     * result arrives.
     */
    private LinearLayout results;
    /**
     * Disabled while an upload runs and re-enabled in that task's finally block.
     */
    private Button identify;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A uid of 0 means no signed-in user, so the screen stays empty and no preferences are
        // read.
        if (uid == 0) return;
        label("Photo / on-device OCR");
        button("Open persistent live scanner", () -> NativeNavigation.open(this, "/scanner"));
        label("Use even lighting, avoid glare, and fill the camera frame with one card. Capture works without signal; identification needs a connection. Photos are private on this device until you tap Identify. Always verify the exact printing before adding.");
        SharedPreferences preferences = NativeSync.store(this, uid);
        // Restores the saved photo name, so a photo taken earlier, or before the activity was
        // rebuilt, can still be read or identified.
        String name = preferences.getString("photo", null);
        if (name != null) photo = new File(getFilesDir(), name);
        label("If artwork matching fails, search the printed name and verify the exact set and collector number.");
        EditText manual = field("Printed card name", "");
        button("Find card by name", () -> {
            String text = manual.getText().toString().trim();
            if (text.isEmpty()) {
                status.setText("Enter the printed card name first.");
                return;
            }
            try {
                // A typed name takes the same printing-choice path as a server match, as a JSON
                // object holding only "name".
                choosePrinting(new JSONObject().put("name", text));
            } catch (JSONException exception) {
                error(exception);
            }
        });
        button("Take card photo", this::capture);
        button("Read card text on device", () -> {
            if (photo == null || !photo.exists()) {
                status.setText("Take a photo first.");
                return;
            }
            File candidate = photo;
            status.setText("Reading text on your phone…");
            worker.execute(() -> {
                try {
                    List<String> candidates = CardOcr.read(candidate);
                    runOnUiThread(() -> {
                        // Drops the result if the screen closed or the photo was discarded or
                        // replaced while OCR ran; equals compares the file paths.
                        if (!alive() || photo == null || !photo.equals(candidate)) return;
                        if (candidates.isEmpty()) {
                            status.setText("No readable text. Try closer framing and even lighting.");
                            return;
                        }
                        new AlertDialog.Builder(this)
                            .setTitle("Choose the printed card name")
                            .setItems(candidates.toArray(new String[0]), (dialog, which) -> {
                                // Picking a line only fills the name field, so the user can
                                // correct recognition errors before Find card by name runs the
                                // search.
                                manual.setText(candidates.get(which));
                                status.setText("Check the name, then Find card by name to select its exact printing.");
                            })
                            .setNegativeButton("Cancel", null).show();
                    });
                } catch (Exception exception) { error(exception); }
            });
        });
        button("Camera recognition privacy", () ->
            new AlertDialog.Builder(this)
                .setTitle("On-device text recognition")
                .setMessage("Google ML Kit processes photos and recognized text on this device. Those images and results are not sent to Google. Google may receive SDK performance and usage metrics. Finding a card by name sends that search to MTG Command Center; Identify saved photo uploads the photo to our scanner. Recognition can be incorrect: always confirm the name, set and collector number.")
                .setPositiveButton("Close", null).show());
        // Kept in a field so identifyConfirmed can disable it during an upload.
        identify = button("Identify saved photo", this::identify);
        button("Discard photo", () -> {
            // The file and its preference key are removed together, so no stored name points at a
            // deleted file.
            if (photo != null) photo.delete();
            NativeSync.store(this, uid).edit().remove("photo").commit();
            photo = null;
            status.setText("Photo removed.");
        });
        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL); box.addView(results);
        if (photo != null && photo.exists()) status.setText("Saved photo ready to identify.");
    }

    private void capture() {
        PermissionAcknowledgement.show(this, "Camera access",
            "Open your device camera to photograph a card. The photo is stored privately on this phone. It is not uploaded until you separately confirm Identify saved photo.", this::captureConfirmed);
    }

    private void captureConfirmed() {
        File previous = photo;
        try {
            // The outgoing name is committed as previous_photo before "photo" is replaced, so
            // onActivityResult can delete it on success or restore it on cancel; commit writes
            // synchronously, so both names are stored before the camera app takes over.
            if (photo != null) NativeSync.store(this, uid).edit()
                .putString("previous_photo", photo.getName()).commit();
            // The name is uid, an underscore, a random UUID and ".jpg", for example 7_ followed by
            // the 36-character UUID, which is the exact shape CaptureProvider accepts.
            photo = new File(getFilesDir(), uid + "_" + UUID.randomUUID() + ".jpg");
            NativeSync.store(this, uid).edit().putString("photo", photo.getName()).commit();
            // The authority is the package name plus ".capture", and the last segment is the new
            // file name.
            uri = Uri.parse("content://" + getPackageName() + ".capture/" + photo.getName());
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The read and write grant flags apply to URIs in the intent's data and clip data, so
            // the output URI is also set as clip data for the camera app to be allowed to write
            // it.
            camera.setClipData(ClipData.newRawUri("Card photo", uri));
            // Request code 31 is matched again in onActivityResult.
            startActivityForResult(camera, 31);
        } catch (Exception exception) {
            // With no camera app the previous photo stays current, as after a cancelled capture.
            photo = previous;
            SharedPreferences.Editor editor = NativeSync.store(this, uid).edit().remove("previous_photo");
            (previous == null ? editor.remove("photo") : editor.putString("photo", previous.getName())).commit();
            status.setText("No camera is available. Check your device camera settings.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other request codes are left to the superclass.
        if (request != 31) return;
        // If the field is empty, the name committed before the camera launched is read back from
        // the preferences.
        if (photo == null) {
            String name = NativeSync.store(this, uid).getString("photo", null);
            if (name != null) photo = new File(getFilesDir(), name);
        }
        String previous = NativeSync.store(this, uid).getString("previous_photo", null);
        SharedPreferences.Editor editor;
        if (result == Activity.RESULT_OK) {
            // On success the new file stays current and the replaced one is deleted.
            if (previous != null) new File(getFilesDir(), previous).delete();
            editor = NativeSync.store(this, uid).edit();
        } else {
            // On cancel or failure the new file is deleted and the previous photo, if there was
            // one, becomes current again; with none, the "photo" key is removed.
            if (photo != null) photo.delete();
            photo = previous == null ? null : new File(getFilesDir(), previous);
            editor = NativeSync.store(this, uid).edit();
            if (photo == null) editor.remove("photo"); else editor.putString("photo", photo.getName());
        }
        // previous_photo is cleared in both branches, so a later result cannot act on a stale
        // name.
        editor.remove("previous_photo").commit();
        status.setText(result == Activity.RESULT_OK
            ? "Photo saved. Tap Identify when connected." : "Capture cancelled. Previous photo preserved.");
    }

    /**
     * Checks that a photo exists and then shows the upload notice; identifyConfirmed does the
     * upload.
     */
    private void identify() {
        if (photo == null || !photo.exists()) {
            status.setText("Take a card photo first.");
            return;
        }
        PermissionAcknowledgement.show(this, "Upload card photo",
            "Send this captured photo to MTG Command Center at cyvivia.com for card identification. Check the frame for personal information before continuing.", this::identifyConfirmed);
    }

    private void identifyConfirmed() {
        // Checked again after the notice because the photo may have changed meanwhile; an empty
        // file is refused as well.
        if (photo == null || !photo.exists() || photo.length() == 0) {
            status.setText("Take a card photo first.");
            return;
        }
        identify.setEnabled(false);
        status.setText("Identifying… your photo stays saved if connection fails.");
        // The photo is pinned, as for on-device reading, so a discard or a new capture on the UI
        // thread does not change the file that the worker reads.
        File upload = photo;
        worker.execute(() -> {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // This first decode only reads the image dimensions into bounds.
                BitmapFactory.decodeFile(upload.getPath(), bounds);
                bounds.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1600) bounds.inSampleSize *= 2;
                bounds.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(upload.getPath(), bounds);
                // A null bitmap means the file could not be decoded; the IOException goes to error
                // and the button comes back in finally.
                if (bitmap == null) throw new IOException();
                // The EXIF orientation is applied to the pixels because the JPEG re-encoded below
                // carries no EXIF; rotations go on first, then mirrors, so transpose is a 90° turn
                // plus a horizontal mirror and transverse a 270° turn plus one.
                ExifInterface exif = new ExifInterface(upload.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
                if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.postScale(-1, 1);
                else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postScale(1, -1);
                else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) { matrix.postRotate(90); matrix.postScale(-1, 1); }
                else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) { matrix.postRotate(270); matrix.postScale(-1, 1); }
                // An identity matrix means a normal or unrecognised orientation, so no copy is
                // made.
                if (!matrix.isIdentity()) {
                    Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // createBitmap can return its source, so the source is recycled only when a
                    // new bitmap was made.
                    if (oriented != bitmap) bitmap.recycle();
                    bitmap = oriented;
                }
                ByteArrayOutputStream scaled = new ByteArrayOutputStream();
                // Re-encodes at JPEG quality 85 in memory; the file on disk is unchanged.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, scaled);
                bitmap.recycle();
                // An encoded image over 3,000,000 bytes is not sent; the IOException goes to
                // error.
                if (scaled.size() > 3_000_000) throw new IOException();
                // A response without a candidates array leaves candidates null, which is then
                // shown as no match.
                JSONArray candidates = ApiClient.raw(
                    "/api/scanner/visual-match", scaled.toByteArray(), "image/jpeg")
                    .optJSONArray("candidates");
                runOnUiThread(() -> {
                    if (!alive()) { return; }
                    results.removeAllViews();
                    // The first candidate's confidence picks the message: at 65 the low-confidence
                    // warning shows, at 70 or more the review hint; optInt gives 0 when the field
                    // is missing.
                    status.setText(candidates != null && candidates.length() > 0
                        && candidates.optJSONObject(0).optInt("confidence") < 70
                        ? "Low confidence: these may be wrong cards. Search the printed name instead. Verify before adding."
                        : "Review matches. Artwork can be shared by multiple printings.");
                    if (candidates == null || candidates.length() == 0) {
                        status.setText("No match. Try better light or a closer photo."); return;
                    }
                    for (int i = 0; i < candidates.length(); i++) {
                        JSONObject card = candidates.optJSONObject(i);
                        // Entries that are not objects are skipped rather than failing the whole
                        // list.
                        if (card == null) continue;
                        Button row = new Button(this);
                        row.setText(card.optString("name") + " · " + card.optString("set_code") + " #" +
                            card.optString("collector_number") + " · " + card.optInt("confidence") + "%");
                        results.addView(row);
                        // Tapping a match looks up every printing of its name in choosePrinting.
                        row.setOnClickListener(v -> choosePrinting(card));
                    }
                });
            } catch (Exception exception) { error(exception); }
            finally { runOnUiThread(() -> { if (alive()) identify.setEnabled(true); }); }
        });
    }

    /**
     * Looks up all printings of the card's name in a background request, then lets the user pick
     * one in a dialog; the pick goes to IntakeActivity as JSON text under "card". getString throws
     * when the object has no name, which ends in error.
     */
    private void choosePrinting(JSONObject card) {
        status.setText("Loading exact printings…");
        worker.execute(() -> {
            try {
                JSONArray printings = ApiClient.request("/api/cards/smart-lookup?online=false&q=" +
                    URLEncoder.encode(card.getString("name"), "UTF-8"), null).getJSONArray("printings");
                // Each label keeps the index of its printing, so the dialog's which selects the
                // matching JSON object; set_name falls back to set_code.
                String[] names = new String[printings.length()];
                for (int i = 0; i < printings.length(); i++) {
                    JSONObject printing = printings.getJSONObject(i);
                    names[i] = printing.optString("set_name", printing.optString("set_code")) + " · " +
                        printing.optString("set_code") + " #" + printing.optString("collector_number");
                }
                runOnUiThread(() -> {
                    if (!alive()) return;
                    if (names.length == 0) {
                        status.setText("No printings found. Try another match.");
                        return;
                    }
                    status.setText("Choose the exact set and collector number.");
                    new AlertDialog.Builder(this)
                        .setTitle("Choose your exact printing").setItems(names, (dialog, which) -> {
                            status.setText("Printing selected. Review its attributes before adding.");
                            startActivity(new Intent(this, IntakeActivity.class)
                                .putExtra("card", printings.optJSONObject(which).toString()));
                        }).setNegativeButton("Cancel", (d, w) -> status.setText("Printing selection cancelled. Your photo remains saved.")).show();
                });
            } catch (Exception exception) { error(exception); }
        });
    }
}
