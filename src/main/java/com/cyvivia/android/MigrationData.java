/*
 * Lets a user who is not yet signed in pick a zip archive, copies it into no-backup storage under
 * a byte cap, checks every entry and the preference JSON, then restores it into empty local
 * storage. choose shows an acknowledgement and starts a document picker tagged with REQUEST, and
 * read is the background path that copies, validates, restores and reports through dialogs.
 * restore validates again under two locks and refuses if any target preference file or the files
 * directory already holds data. It then keeps a synced copy of the archive, hands that copy to
 * AppUpdates.restoreMissing and compares each restored preference against the archive. Failures
 * reach the user as an exception message in a dialog, and the temporary copy is deleted whether
 * the restore succeeds or fails.
 */
package com.cyvivia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Restores app-private local work from a migration archive before sign-in. */
final class MigrationData {
    /**
     * Caps both the raw bytes copied from the picker and the total expanded bytes across all
     * entries: 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    static final long LIMIT = 100 * 1024 * 1024;

    /**
     * Request code sent with the picker intent, so the picker's activity result can be told apart
     * by it.
     */
    static final int REQUEST = 732;

    /**
     * A set user id stops the flow because restore only fills storage before sign-in; otherwise
     * the picker starts only from the acknowledgement's callback.
     */
    static void choose(Activity activity) {
        if (ApiClient.userId() != 0) {
            message(activity, "Restore before signing in. Keep your migration file and contact support@help-desk.example if you have already started new work.");
            return;
        }
        PermissionAcknowledgement.show(
            activity,
            "Restore saved local work",
            "Choose only your own CyviVia-local-data.zip from Downloads. It contains private local drafts, saved pages and game sessions. It stays on this device. Login credentials are excluded; sign in again after restoration. Existing different local work will not be overwritten.",
            () -> activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE), REQUEST)
        );
    }

    /**
     * Runs on AppUpdates.WORK rather than the UI thread; the content URI is first copied into a
     * private file so ZipFile can open it by path.
     */
    static void read(Activity activity, Uri uri) {
        AppUpdates.WORK.execute(() -> {
            File tmp = new File(activity.getNoBackupFilesDir(), "migration-import.zip");
            try {
                try (InputStream in = activity.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(tmp)) {
                    // openInputStream can return null; turning that into an IOException sends it
                    // to the same failure dialog as any other error.
                    if (in == null) throw new IOException("Cannot read the selected file");
                    byte[] b = new byte[32768];
                    long total = 0;
                    int n;
                    while ((n = in.read(b)) != -1) {
                        // The check follows each added chunk, so a stream of exactly LIMIT bytes
                        // passes and one byte more fails before that chunk is written.
                        if ((total += n) > LIMIT) throw new IOException("Migration file is too large");
                        out.write(b, 0, n);
                    }
                    // Forces the copy to disk before validate reopens it by path.
                    out.getFD().sync();
                }
                // Rejects a bad archive before restore starts; restore runs validate again under
                // its locks and does not reuse this result.
                validate(tmp);
                restore(activity, tmp);
                // As in message(), the dialog is skipped if the activity has already gone away.
                activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) new AlertDialog.Builder(activity)
                    .setTitle("Local work restored")
                    .setMessage("Saved drafts, pages and game sessions have been restored. Sign in to your original account to access its private work. Keep your migration file until you have checked everything.")
                    .setPositiveButton("Continue", (d, i) -> activity.recreate())
                    .setCancelable(false)
                    .show(); });
            } catch (Exception e) {
                message(activity, "Restore stopped: " + e.getMessage() + ". Keep your migration file; do not uninstall or clear app data.");
            } finally {
                // Runs after both success and failure; the copy that restore keeps has a different
                // name and is not touched here.
                tmp.delete();
            }
        });
    }

    /**
     * Reads each entry once, rejecting more than 10,000 entries, duplicate names, backslashes,
     * leading slashes and ".." segments, and allows only preferences.json, migration.json and
     * names under files/. Returns the parsed preferences.
     */
    static JSONObject validate(File tmp) throws Exception {
        Set<String> names = new HashSet<>();
        try (ZipFile zip = new ZipFile(tmp)) {
            long uncompressed = 0;
            JSONObject prefs = null, manifest = null;
            int entries = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                // The limit -1 keeps trailing empty parts, so "a/../" splits to ["a", "..", ""]
                // and still matches "..". Because of the pre-increment, the 10,001st entry is the
                // first to fail.
                if (++entries > 10000 || !names.add(name) || name.contains("\\") || name.startsWith("/") || Arrays.asList(name.split("/", -1)).contains("..")) {
                    throw new IOException("Invalid archive path");
                }
                if (!name.equals("preferences.json") && !name.equals("migration.json") && !name.startsWith("files/")) {
                    throw new IOException("Unexpected archive entry");
                }
                // Directory entries must still pass the name checks but have no body to read.
                if (entry.isDirectory()) continue;
                // Only metadata entries are buffered in memory; entries under files/ are read just
                // to count their expanded bytes.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                long entryBytes = 0;
                try (InputStream in = zip.getInputStream(entry)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // entryBytes counts the expanded bytes of this entry alone, while
                        // uncompressed spans the whole archive.
                        entryBytes += read;
                        uncompressed += read;
                        if (uncompressed > LIMIT) throw new IOException("Expanded archive is too large");
                        if (!name.startsWith("files/")) {
                            // Each metadata entry may expand to at most 16 MiB (16,777,216 bytes),
                            // separately from the archive-wide LIMIT.
                            if (entryBytes > 16L * 1024 * 1024) throw new IOException("Metadata is too large");
                            body.write(buffer, 0, read);
                        }
                    }
                }
                // Metadata that is not valid JSON makes the JSONObject constructor throw, which
                // ends validation.
                if (name.equals("preferences.json")) prefs = new JSONObject(body.toString("UTF-8"));
                if (name.equals("migration.json")) manifest = new JSONObject(body.toString("UTF-8"));
            }
            // Both metadata files must be present; getInt and getString throw if "schema" or
            // "package" is missing.
            if (manifest == null || manifest.getInt("schema") != 1 || !manifest.getString("package").equals("com.cyvivia.android") || prefs == null) {
                throw new IOException("Not an MTG Command migration file");
            }
            for (Iterator<String> sections = prefs.keys(); sections.hasNext();) {
                String section = sections.next();
                // Section names are used as preference file names, so only letters, digits, dot,
                // underscore and hyphen pass, and the two named sections are refused outright.
                if (!section.matches("[A-Za-z0-9._-]+") || section.equals("secure_session") || section.equals("app_updates")) {
                    throw new IOException("Invalid private preferences");
                }
                JSONObject values = prefs.getJSONObject(section);
                for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                    String key = keys.next();
                    // Each key must map to an object holding "type" and "value"; getJSONObject and
                    // get throw if either is absent or mistyped.
                    JSONObject entry = values.getJSONObject(key);
                    Object value = entry.get("value");
                    switch (entry.getString("type")) {
                        case "String": if (!(value instanceof String)) throw new IOException("Invalid text value"); break;
                        case "Boolean": if (!(value instanceof Boolean)) throw new IOException("Invalid boolean"); break;
                        case "Integer":
                        case "Long":
                            // Integral check: 3.0 passes because doubleValue equals longValue,
                            // while 3.5 fails because 3.5 != 3.
                            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).longValue()) throw new IOException("Invalid integer value");
                            // Under "Integer", 2147483648 is rejected as above Integer.MAX_VALUE,
                            // while the same number passes as "Long".
                            if (entry.getString("type").equals("Integer") && (((Number) value).longValue() > Integer.MAX_VALUE || ((Number) value).longValue() < Integer.MIN_VALUE)) throw new IOException("Integer out of range");
                            break;
                        // Any finite number passes, whether integral or not.
                        case "Float": if (!(value instanceof Number) || Double.isNaN(((Number) value).doubleValue()) || Double.isInfinite(((Number) value).doubleValue())) throw new IOException("Invalid number"); break;
                        case "set":
                            if (!(value instanceof JSONArray)) throw new IOException("Invalid set");
                            JSONArray set = (JSONArray) value;
                            // Every member must be a string; an empty array passes.
                            for (int i = 0; i < set.length(); i++) if (!(set.get(i) instanceof String)) throw new IOException("Invalid set member");
                            break;
                        default: throw new IOException("Unknown preference type");
                    }
                    // The session value is a JSON string, so it is parsed here. Its current state
                    // and each undo state go through WarRoomState.validate, with at most 50 undo
                    // and 200 history entries.
                    if (section.equals("war_room_local_v1") && key.equals("session")) {
                        JSONObject session = new JSONObject((String) value);
                        WarRoomState.validate(session.getJSONObject("current"));
                        JSONArray undo = session.getJSONArray("undo"), history = session.getJSONArray("history");
                        if (undo.length() > 50 || history.length() > 200) throw new IOException("Invalid game history");
                        for (int i = 0; i < undo.length(); i++) WarRoomState.validate(undo.getJSONObject(i));
                    }
                    if (section.startsWith("native_work_") && key.equals("queue")) {
                        JSONArray queue = new JSONArray((String) value);
                        if (queue.length() > 500) throw new IOException("Too many pending entries");
                        // optString returns an empty string when operation_id is absent, so a
                        // missing id fails the same way as an empty one.
                        for (int i = 0; i < queue.length(); i++) if (queue.getJSONObject(i).optString("operation_id").isEmpty()) throw new IOException("Pending entry has no retry identity");
                    }
                }
            }
            return prefs;
        }
    }

    /**
     * Holds NativeSync.SYNC_LOCK and then the NativeSync class monitor for the whole restore, so
     * code synchronized on either of them cannot run while it is in progress.
     */
    static void restore(Context context, File tmp) throws Exception {
        synchronized (NativeSync.SYNC_LOCK) { synchronized (NativeSync.class) {
        // Checked again inside the locks because choose's check ran earlier, on another thread.
        if (ApiClient.userId() != 0) throw new IOException("Restore before signing in");
        JSONObject prefs = validate(tmp);
        // A non-empty preference file for any section in the archive stops the restore before
        // anything is written.
        for (Iterator<String> iterator = prefs.keys(); iterator.hasNext();) if (!context.getSharedPreferences(iterator.next(), Context.MODE_PRIVATE).getAll().isEmpty()) {
            throw new IOException("Existing local work found; restoration will not overwrite it");
        }
        // listFiles returns null when the directory cannot be listed, and that case is treated as
        // empty.
        File[] existing = context.getFilesDir().listFiles();
        if (existing != null && existing.length > 0) {
            throw new IOException("Existing local files found; restoration will not overwrite them");
        }
        // The kept copy outlives read's deletion of tmp, and its presence blocks any later
        // restore.
        File keptCopy = new File(context.getNoBackupFilesDir(), "imported-migration.zip");
        if (keptCopy.exists()) throw new IOException("A prior migration exists; contact support before retrying");
        // Copied without a size cap because validate has already bounded tmp.
        try (InputStream in = new FileInputStream(tmp); FileOutputStream out = new FileOutputStream(keptCopy)) {
            byte[] b = new byte[32768];
            int n;
            while ((n = in.read(b)) != -1) out.write(b, 0, n);
            out.getFD().sync();
        }
        for (Iterator<String> iterator = prefs.keys(); iterator.hasNext();) {
            String name = iterator.next();
            // deleteSharedPreferences can return false when there was nothing to delete, so
            // failure counts only if the XML file is still there.
            if (!context.deleteSharedPreferences(name) &&
                new File(context.getApplicationInfo().dataDir, "shared_prefs/" + name + ".xml").exists()) {
                throw new IOException("Cannot prepare empty preference storage");
            }
        }
        // Receives the kept copy rather than tmp; validateLive then runs on the live storage.
        AppUpdates.restoreMissing(context, keptCopy);
        AppUpdates.validateLive(context);
        for (Iterator<String> sections = prefs.keys(); sections.hasNext();) {
            String section = sections.next();
            JSONObject values = prefs.getJSONObject(section);
            Map<String, ?> current = context.getSharedPreferences(section, Context.MODE_PRIVATE).getAll();
            // Comparing sizes first makes extra or missing keys fail before any single value is
            // checked.
            if (current.size() != values.length()) throw new IOException("Restored preference count mismatch");
            for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = current.get(key);
                JSONObject entry = values.getJSONObject(key);
                // Sets are compared without order, so the archive's ["a","b"] equals a stored
                // {"b","a"}.
                if (value instanceof Set) {
                    Set<String> actual = new HashSet<>();
                    JSONArray expected = entry.getJSONArray("value");
                    for (int i = 0; i < expected.length(); i++) actual.add(expected.getString(i));
                    if (!actual.equals(value)) throw new IOException("Restored set mismatch");
                    continue;
                }
                // Other values are compared as text, so a stored Integer 5 matches JSON 5 and a
                // stored 1.5 matches JSON 1.5; a key absent from storage prints as "null".
                if (!String.valueOf(value).equals(String.valueOf(entry.get("value")))) throw new IOException("Restored value mismatch");
            }
        }
        } }
    }

    /**
     * Posted to the UI thread so background work can call it, and the dialog is skipped once the
     * activity is finishing or destroyed.
     */
    static void message(Activity activity, String message) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                new AlertDialog.Builder(activity).setTitle("Local data migration").setMessage(message).setPositiveButton("Close", null).show();
            }
        });
    }
}
