/*
 * Checks for a newer release on a single background thread and offers its download in a dialog,
 * deletes two private snapshot files, and restores a migration archive in three steps.
 * restoreMissing commits a restore_pending mark before writing anything. validateLive reads the
 * restored game session and pending queues back and removes the mark only when all of them pass.
 * recover repeats the validate, restore and check steps from the kept archive while the mark is
 * still set, for example after the process died partway through a restore. The update check and
 * the restore share the "app_updates" preferences file, for checked_at and restore_pending.
 */
package com.cyvivia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Update checks, private snapshot cleanup, and the restore of a validated migration archive. */
final class AppUpdates {
    /** The app's single background executor. */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /** 24 hours in ms: automatic checks run at most once a day. */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The test harness writes checked_at to this same file name, so renaming it would also change
     * what the tests pre-set.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
    }

    /**
     * Asks the server for the current release. A manual check also reports "up to date" and
     * failures; an automatic one speaks only when an update exists.
     */
    static void check(Activity activity, boolean manual) {
        SharedPreferences prefs = prefs(activity);
        long now = System.currentTimeMillis();
        // Only automatic checks are throttled. On first run getLong returns 0, so the gap is huge
        // and the check proceeds. A check done at 09:00 makes an automatic call at 20:00 return
        // here, because 11 h is less than DAY.
        if (!manual && now - prefs.getLong("checked_at", 0) < DAY) return;
        // The request runs on WORK, never the UI thread. Because the executor has one thread, the
        // request queues behind any other WORK task, such as a sign-in.
        WORK.execute(() -> {
            try {
                JSONObject release = ApiClient.request("/api/app/android-release", null);
                // The time is recorded only after the request returns. A failed check therefore
                // leaves checked_at unchanged, and the next launch tries again. It stores `now`,
                // captured before the request started.
                prefs.edit().putLong("checked_at", now).commit();
                // A missing url makes getString throw, which lands in the catch below like a
                // network failure.
                String url = release.getString("url");
                // The dialog needs both a strictly higher version_code and a URL that
                // WorkspacePolicy.trusted accepts. Any other result falls through to the manual
                // "up to date" branch.
                if (release.getInt("version_code") > BuildConfig.VERSION_CODE && WorkspacePolicy.trusted(url)) activity.runOnUiThread(() -> {
                    // The request may outlast the activity. A dialog cannot be attached to a
                    // finishing or destroyed window, so it is skipped.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    new AlertDialog.Builder(activity).setTitle("Update available")
                        .setMessage("Version " + release.optString("version_name") + " is available. Your web work is preserved on this device before the download opens.")
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Update", (dialog, which) -> {
                            // In the workspace activity the URL is opened from preserveForUpdate's
                            // callback, so leaving the app happens only after that step.
                            if (activity instanceof WebWorkspaceActivity) ((WebWorkspaceActivity) activity).preserveForUpdate(() -> NativeNavigation.external(activity, url));
                            else NativeNavigation.external(activity, url);
                        }).show();
                });
                else if (manual) say(activity, "MTG Command " + BuildConfig.VERSION_NAME + " is up to date.");
            } catch (Exception failure) {
                // Any exception, whether network, JSON or server, is reported only for manual
                // checks. Automatic failures stay silent.
                if (manual) say(activity, "Update check failed. Try again when connected.");
            }
        });
    }

    /**
     * Callers run on WORK, so the toast is posted to the UI thread.
     */
    private static void say(Activity activity, String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }

    /** Deletes the account's private copies kept outside its preferences. */
    static void clearSnapshots(Context context) {
        // delete returns false when a file is absent, and that result is ignored, so clearing
        // twice is harmless. Removing the kept archive also makes recover return early.
        new File(context.getFilesDir(), "web-workspace-recovery.json").delete();
        new File(context.getNoBackupFilesDir(), "imported-migration.zip").delete();
    }

    /**
     * Marks a restore as pending, then writes each preference section that is empty on the device
     * and copies each archived file that does not exist yet. Nothing is overwritten.
     */
    static void restoreMissing(Context context, File archive) throws Exception {
        // The mark is committed before any data is touched. A crash partway through then leaves it
        // set for recover, and a failed commit aborts before anything is written.
        if (!prefs(context).edit().putBoolean("restore_pending", true).commit()) throw new IOException("Cannot record restore");
        try (ZipFile zip = new ZipFile(archive)) {
            // read throws when preferences.json is absent, so an archive without it is refused
            // before any section is written.
            JSONObject sections = new JSONObject(read(zip, zip.getEntry("preferences.json")));
            for (Iterator<String> names = sections.keys(); names.hasNext();) {
                String section = names.next();
                SharedPreferences target = context.getSharedPreferences(section, Context.MODE_PRIVATE);
                // A section with any existing key is skipped whole, never merged. On a rerun,
                // sections already committed by the interrupted pass are now non-empty and are
                // skipped.
                if (!target.getAll().isEmpty()) continue;
                SharedPreferences.Editor editor = target.edit();
                JSONObject values = sections.getJSONObject(section);
                for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                    String key = keys.next();
                    JSONObject entry = values.getJSONObject(key);
                    Object value = entry.get("value");
                    // The stored type name picks the setter. Any name not listed is treated as a
                    // string set whose value must be a JSONArray. Numbers go through Number, so a
                    // JSON 3.0 typed Integer is stored as 3.
                    switch (entry.getString("type")) {
                        case "String": editor.putString(key, (String) value); break;
                        case "Boolean": editor.putBoolean(key, (Boolean) value); break;
                        case "Integer": editor.putInt(key, ((Number) value).intValue()); break;
                        case "Long": editor.putLong(key, ((Number) value).longValue()); break;
                        case "Float": editor.putFloat(key, ((Number) value).floatValue()); break;
                        default:
                            Set<String> set = new HashSet<>();
                            for (int i = 0; i < ((JSONArray) value).length(); i++) set.add(((JSONArray) value).getString(i));
                            editor.putStringSet(key, set);
                    }
                }
                // Each section commits on its own. A failure stops here with earlier sections kept
                // and the pending mark still set.
                if (!editor.commit()) throw new IOException("Cannot restore " + section);
            }
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                // Only file entries under "files/" are copied. substring(6) drops that 6-character
                // prefix, so "files/12_a.jpg" becomes "12_a.jpg" in getFilesDir.
                if (entry.isDirectory() || !entry.getName().startsWith("files/")) continue;
                File target = new File(context.getFilesDir(), entry.getName().substring(6));
                // Existing files are kept, and files copied by an earlier interrupted pass are
                // skipped.
                if (target.exists()) continue;
                // Creates any folders a nested entry such as "files/a/b.jpg" needs.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                    // Forces the bytes to storage before the stream closes, so the copy is durable
                    // before the mark can be cleared.
                    out.getFD().sync();
                }
            }
        }
    }

    /**
     * A null entry means the expected member is missing. The contents are decoded as UTF-8.
     */
    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        if (entry == null) throw new IOException("Not an MTG Command migration file");
        try (InputStream in = zip.getInputStream(entry)) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    /**
     * Reads the restored data back by the archive's rules and clears the pending mark once all of
     * it passes.
     */
    static void validateLive(Context context) throws IOException {
        // A missing session skips the game checks. A present one needs "current" and both arrays.
        // Only current and the undo entries go through WarRoomState.validate.
        try {
            String session = context.getSharedPreferences("war_room_local_v1", Context.MODE_PRIVATE).getString("session", null);
            if (session != null) {
                JSONObject envelope = new JSONObject(session);
                WarRoomState.validate(envelope.getJSONObject("current"));
                JSONArray undo = envelope.getJSONArray("undo"), history = envelope.getJSONArray("history");
                // There can be at most 50 undo steps and 200 history entries. For example, 51 undo
                // steps fail here.
                if (undo.length() > 50 || history.length() > 200) throw new IOException("Invalid game history");
                for (int i = 0; i < undo.length(); i++) WarRoomState.validate(undo.getJSONObject(i));
            }
            // list returns null when shared_prefs does not exist, in which case the queue checks
            // are skipped.
            String[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
            if (files != null) for (String file : files) {
                if (!file.matches("native_work_[0-9]+\\.xml")) continue;
                // The 12-character "native_work_" prefix and the ".xml" suffix are cut off, so
                // "native_work_42.xml" gives user 42. A digit string too long for a long throws
                // and is wrapped below.
                JSONArray queue = NativeSync.pending(context, Long.parseLong(file.substring(12, file.length() - 4)));
                // optString returns "" for a missing operation_id, so absent and empty ids both
                // fail.
                for (int i = 0; i < queue.length(); i++) if (queue.getJSONObject(i).optString("operation_id").isEmpty()) throw new IOException("Pending entry has no retry identity");
            }
        } catch (IOException failure) { throw failure; }
        catch (Exception failure) { throw new IOException("Restored data could not be read", failure); }
        // The mark is removed only after every check passed. Any failure leaves it set, so recover
        // tries again later.
        if (!prefs(context).edit().remove("restore_pending").commit()) throw new IOException("Cannot record restore");
    }

    /** Completes a restore that was interrupted, from the kept copy of the archive. */
    static void recover(Activity activity) throws Exception {
        File kept = new File(activity.getNoBackupFilesDir(), "imported-migration.zip");
        // Nothing to do unless both the mark and the kept archive exist.
        if (!prefs(activity).getBoolean("restore_pending", false) || !kept.exists()) return;
        // Both monitors are held for the whole validate-restore-check sequence, SYNC_LOCK outside
        // the class lock. Any other code taking both needs the same order.
        synchronized (NativeSync.SYNC_LOCK) { synchronized (NativeSync.class) {
            MigrationData.validate(kept);
            restoreMissing(activity, kept);
            validateLive(activity);
        } }
    }
}
