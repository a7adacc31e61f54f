/*
 * Exercises the card catalog, the intake screen that queues additions on the device, the
 * pending-additions screen and the background sync job against the stub API server. printing()
 * fetches a real printing, addition() builds the JSON the queue stores, and copies() reads the
 * server's collection back by storage location. Each test therefore checks both the queue left in
 * NativeSync and what the server ended up holding. Tests that stop the server restart it in a
 * finally block, so later tests find it running.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.cyvivia.stub.ApiServer;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Catalog, intake, pending additions and the background sync. */
public class SyncTest extends AppHarness {
  /**
   * Takes the first printing from the offline lookup. The name is URL-encoded so a space, as in
   * "Sol Ring", survives the query string.
   */
  static JSONObject printing(String name) throws Exception {
    return ApiClient.request("/api/cards/smart-lookup?online=false&q=" + URLEncoder.encode(name, "UTF-8"), null).getJSONArray("printings").getJSONObject(0);
  }

  /**
   * expected_quantity is the count the caller believes is already in that location. A mismatch
   * with the server's count is what stops a sync for review. Finish, condition and language are
   * fixed so only quantity and location vary between tests.
   */
  static JSONObject addition(JSONObject card, int quantity, int existing, String location) throws Exception {
    return new JSONObject().put("scryfall_id", card.getString("scryfall_id")).put("quantity", quantity).put("expected_quantity", existing)
      .put("finish", "normal").put("condition", "NM").put("language", "en").put("storage_location", location);
  }

  /**
   * Returns the quantity of the first item whose storage location matches exactly, or 0 when none
   * does, so an absent bucket and an empty one read the same.
   */
  static int copies(String name, String location) throws Exception {
    JSONArray items = ApiClient.collection(name, 1).getJSONArray("items");
    for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("storage_location").equals(location)) return items.getJSONObject(i).getInt("quantity");
    return 0;
  }

  /**
   * An online search lists printings. Tapping one shows its legalities, and confirming opens
   * intake with that printing as JSON. With the server stopped, a search that differs only in case
   * falls back to saved results, which include a printing that was never tapped.
   */
  @Test public void catalogSearchReviewAndSavedResultsOffline() throws Exception {
    // Opened with nobody signed in, the screen still saves its state when it is rotated away.
    Robolectric.buildActivity(CatalogActivity.class).create().saveInstanceState(new Bundle());
    signIn();
    CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class).setup().get();
    type(activity, "Card name", "bolt");
    click(activity, "Find printings");
    awaitText(activity, "Updated printings. Tap one to review its details.");
    // The row text joins name, set, code and collector number in this exact layout; a change to
    // that format breaks this click.
    click(activity, "Lightning Bolt\nMagic 2010 · M10 #146");
    assertTrue(message(dialog()).contains("modern: legal") && message(dialog()).contains("standard: not legal"));
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    Intent intake = nextStarted(activity);
    assertEquals(IntakeActivity.class.getName(), intake.getComponent().getClassName());
    assertEquals("146", new JSONObject(intake.getStringExtra("card")).getString("collector_number"));
    // The retry uses upper case to show that saved results are found regardless of case.
    ApiServer.stop();
    try {
      type(activity, "Card name", "BOLT");
      click(activity, "Find printings");
      awaitText(activity, "Saved printings shown — updates require a connection.");
      assertTrue(text(activity).contains("Magic 2011 · M11 #149"));
    } finally { ApiServer.start(); }
  }

  /**
   * Intake must reject a zero count without saving and save a valid count once. After recreate()
   * rebuilds the activity through saved state, as a rotation does, a second tap must not queue the
   * same addition again. The queue ends with one entry of quantity 2 and a non-empty operation id.
   */
  @Test public void intakeQueuesOnceRefusesBadCountsAndSurvivesRotation() throws Exception {
    long user = signIn();
    ActivityController<IntakeActivity> controller = Robolectric.buildActivity(IntakeActivity.class, new Intent(app(), IntakeActivity.class).putExtra("card", printing("Sol Ring").toString())).setup();
    type(controller.get(), "Copies to add", "0");
    click(controller.get(), "Save addition for sync");
    assertTrue(text(controller.get()).contains("Check quantity and printing details; addition was not saved."));
    type(controller.get(), "Copies to add", "2");
    click(controller.get(), "Save addition for sync");
    assertTrue(text(controller.get()).contains("Saved safely on this device."));
    controller.recreate();
    click(controller.get(), "Save addition for sync");
    JSONArray queue = NativeSync.pending(app(), user);
    assertEquals(1, queue.length());
    assertEquals(2, queue.getJSONObject(0).getInt("quantity"));
    assertFalse(queue.getJSONObject(0).getString("operation_id").isEmpty());
  }

  /**
   * Eleven entries are queued and one run sends ten of them in queue order. Shelf 9, the tenth,
   * reaches the server, while Shelf 10 stays queued as the one remaining.
   */
  @Test public void synchronizeNowSendsAtMostTenARun() throws Exception {
    long user = signIn();
    JSONObject card = printing("Forest");
    // Each entry gets its own shelf, so each lands in a separate bucket that can be counted alone.
    for (int i = 0; i < 11; i++) NativeSync.enqueue(app(), addition(card, 1, 0, "Shelf " + i));
    PendingActivity activity = Robolectric.buildActivity(PendingActivity.class).setup().get();
    assertTrue(text(activity).contains("11 pending additions."));
    click(activity, "Synchronize now");
    awaitText(activity, "Synchronized 10 pending additions. 1 remaining.");
    assertEquals(1, copies("forest", "Shelf 9"));
    assertEquals(0, copies("forest", "Shelf 10"));
    assertEquals(1, NativeSync.pending(app(), user).length());
  }

  /**
   * The first entry expects 3 copies in Drawer but the server has 0, so the run stops there and
   * Box is not sent either, leaving 2 remaining. The review dialog fills in the server's 0, and
   * accepting it requeues the entry with that expectation. The next run sends both entries, so
   * Drawer holds 2.
   */
  @Test public void syncStopsForReviewAndTheReviewedEntryGoesThrough() throws Exception {
    long user = signIn();
    JSONObject card = printing("Island");
    NativeSync.enqueue(app(), addition(card, 2, 3, "Drawer"));
    NativeSync.enqueue(app(), addition(card, 1, 0, "Box"));
    PendingActivity activity = Robolectric.buildActivity(PendingActivity.class).setup().get();
    click(activity, "Synchronize now");
    awaitText(activity, "Needs review: This bucket holds 0 copies, not 3. Review before adding. 2 remaining.");
    assertEquals(0, copies("island", "Box"));
    click(activity, "Review quantity conflict");
    // The review dialog's view is the EditText itself, already filled with the server's count.
    assertEquals("0", ((EditText) shadowOf(dialog()).getView()).getText().toString());
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(text(activity).contains("Reviewed addition saved for safe retry."));
    click(activity, "Synchronize now");
    awaitText(activity, "Synchronized 2 pending additions. 0 remaining.");
    assertEquals(2, copies("island", "Drawer"));

    // A language spelled out in full makes the sync stop for review. The entry stays queued and
    // still exports unchanged.
    NativeSync.enqueue(app(), addition(card, 1, 0, "Drawer").put("language", "Deutsch"));
    assertTrue(NativeSync.sync(app()).startsWith("Needs review: Check finish, condition, language and storage location."));
    click(activity, "Export pending entries");
    // saveTo completes the document picker that the export opens and returns the bytes written,
    // here a JSON array of the queue.
    assertTrue(new JSONArray(WebWorkspaceTest.saveTo(activity).toString("UTF-8")).getJSONObject(0).getString("language").equals("Deutsch"));
    assertEquals(1, NativeSync.pending(app(), user).length());
  }

  /**
   * Queuing an addition leaves job 701 scheduled as persisted. Calling the service's job callback
   * by hand performs the same sync, and the job finishes without asking to be rescheduled.
   */
  @Test public void backgroundJobIsScheduledAndRunsTheSameSync() throws Exception {
    long user = signIn();
    NativeSync.enqueue(app(), addition(printing("Swamp"), 3, 0, "Night box"));
    JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(701);
    assertTrue(job.isPersisted());
    NativeSync service = Robolectric.setupService(NativeSync.class);
    // A true return from onStartJob means work continues after the call, so completion is awaited
    // through the shadow's finished flag.
    assertTrue(service.onStartJob(null));
    await(() -> shadowOf(service).getIsJobFinished());
    assertFalse(shadowOf(service).getIsRescheduleNeeded());
    assertEquals(3, copies("swamp", "Night box"));
    assertEquals(0, NativeSync.pending(app(), user).length());
  }
}
