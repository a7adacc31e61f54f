/*
 * Builds legacy restore archives in memory and feeds them to the welcome screen's restore through
 * a faked document picker. The tests then check preferences of each stored type, a pending sync
 * queue and copied files. RulesTest reuses archive() and preferences() for its validation cases. A
 * finished restore leaves imported-migration.zip and no migration-import.zip in no-backup storage,
 * and clears restore_pending in app_updates. When that flag is found set at start-up, the restore
 * is completed then.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The legacy restore and its completion at start-up. */
public class MigrationTest extends AppHarness {
  /**
   * Wraps a value as a typed preference entry, the shape preferences.json uses for each key, so
   * the restore can choose the matching SharedPreferences setter.
   */
  static JSONObject value(String type, Object value) throws Exception { return new JSONObject().put("type", type).put("value", value); }

  /**
   * The smallest game record: the state from WarRoomState.create with empty undo and history
   * arrays.
   */
  static JSONObject game() throws Exception {
    JSONObject current = WarRoomState.create(2, "standard", 20, new String[] {"Ana", "Bo"});
    return new JSONObject().put("current", current).put("undo", new JSONArray()).put("history", new JSONArray());
  }

  /**
   * Maps preference file to key to typed entry, covering every type assertRestored reads back.
   * "big" is 2147483648, one past Integer.MAX_VALUE, so it only fits as a Long. The native_work_5
   * queue is the one NativeSync.pending reads for user 5.
   */
  static JSONObject preferences() throws Exception {
    return new JSONObject()
      .put("war_room_local_v1", new JSONObject().put("session", value("String", game().toString())))
      .put("native_work_5", new JSONObject().put("queue", value("String", "[{\"operation_id\":\"op-1\",\"quantity\":1}]")))
      .put("settings_local", new JSONObject().put("flag", value("Boolean", true)).put("count", value("Integer", 3))
        .put("big", value("Long", 2147483648L)).put("ratio", value("Float", 1.5)).put("tags", value("set", new JSONArray().put("a").put("b"))));
  }

  /**
   * Writes three entries: a manifest with schema 1 and the package, the preferences, and one file
   * under "files/". The restore writes that file under getFilesDir without the prefix, as
   * notes/deck.txt.
   */
  static byte[] archive(JSONObject preferences) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("migration.json"));
      zip.write(new JSONObject().put("schema", 1).put("package", "com.cyvivia.android").toString().getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("preferences.json"));
      zip.write(preferences.toString().getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("files/notes/deck.txt"));
      zip.write("4 Forest".getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  static void assertRestored() throws Exception {
    SharedPreferences settings = app().getSharedPreferences("settings_local", Context.MODE_PRIVATE);
    assertTrue(settings.getBoolean("flag", false));
    assertEquals(3, settings.getInt("count", 0));
    assertEquals(2147483648L, settings.getLong("big", 0));
    assertEquals(1.5f, settings.getFloat("ratio", 0), 0);
    assertEquals(Set.of("a", "b"), settings.getStringSet("tags", null));
    assertEquals("op-1", NativeSync.pending(app(), 5).getJSONObject(0).getString("operation_id"));
    assertEquals("4 Forest", new String(Files.readAllBytes(new File(app().getFilesDir(), "notes/deck.txt").toPath()), StandardCharsets.UTF_8));
    // A completed restore must clear the pending flag, or start-up would try to finish it again.
    assertFalse(app().getSharedPreferences("app_updates", Context.MODE_PRIVATE).contains("restore_pending"));
  }

  static MainActivity welcome() {
    // The offline_home extra opens the screen these tests restore from without a session.
    return Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("offline_home", true)).setup().get();
  }

  static void pick(MainActivity activity, byte[] zip) {
    click(activity, "Restore saved local work");
    // Clears the acknowledgement dialog that is shown before the picker opens.
    CameraTest.acknowledge();
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // The picker must use MigrationData.REQUEST so the activity routes its result to the restore.
    assertEquals(MigrationData.REQUEST, picker.requestCode);
    // nanoTime makes each picked Uri distinct, so a second pick in one test does not reuse an
    // earlier registration.
    Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/CyviVia-local-data-" + System.nanoTime() + ".zip");
    shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(zip));
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
  }

  @Test public void legacyRestoreWritesPreferencesAndFilesThenReopens() throws Exception {
    MainActivity activity = welcome();
    pick(activity, archive(preferences()));
    await(() -> showing("Local work restored"));
    assertRestored();
    assertTrue(new File(app().getNoBackupFilesDir(), "imported-migration.zip").exists());
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
  }

  /**
   * The screen finishes while the restore is still running. The test waits for the file state,
   * idles so any posted result runs, and then expects no dialog.
   */
  @Test public void aRestoreThatEndsAfterTheScreenClosedShowsNoDialog() throws Exception {
    MainActivity activity = welcome();
    pick(activity, archive(preferences()));
    activity.finish();
    await(() -> new File(app().getNoBackupFilesDir(), "imported-migration.zip").exists() && !new File(app().getNoBackupFilesDir(), "migration-import.zip").exists());
    idle();
    assertRestored();
    assertFalse(showing("Local work restored"));
  }

  @Test public void restoreIsRefusedWhenSignedInOrWhenLocalWorkExists() throws Exception {
    // One unrelated key in settings_local counts as existing local work, so nothing from the
    // archive is written.
    app().getSharedPreferences("settings_local", Context.MODE_PRIVATE).edit().putString("other", "kept").commit();
    MainActivity activity = welcome();
    pick(activity, archive(preferences()));
    await(() -> showing("Local data migration"));
    assertEquals("Restore stopped: Existing local work found; restoration will not overwrite it. Keep your migration file; do not uninstall or clear app data.", message(dialog()));
    assertFalse(app().getSharedPreferences("settings_local", Context.MODE_PRIVATE).contains("flag"));
    signIn();
    // Once signed in, the restore is refused before any picker opens.
    click(activity, "Restore saved local work");
    idle();
    assertTrue(message(dialog()).startsWith("Restore before signing in."));
  }

  @Test public void anInterruptedRestoreIsFinishedAtStartUp() throws Exception {
    // Recreates a restore cut off after the archive was kept but before completion.
    Files.write(new File(app().getNoBackupFilesDir(), "imported-migration.zip").toPath(), archive(preferences()));
    app().getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit().putBoolean("restore_pending", true).commit();
    String played = game().put("note", "written before the interruption").toString();
    app().getSharedPreferences("war_room_local_v1", Context.MODE_PRIVATE).edit().putString("session", played).commit();
    StartAndSessionTest.workspace("/");
    assertRestored();
    // Completion at start-up keeps the session written after the interruption rather than the
    // archive's older one.
    assertEquals(played, app().getSharedPreferences("war_room_local_v1", Context.MODE_PRIVATE).getString("session", null));
  }
}
