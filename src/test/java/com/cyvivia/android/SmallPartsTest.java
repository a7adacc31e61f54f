/*
 * Checks the commander name filter's matching and the rule that the permission acknowledgement
 * only continues once its box is ticked.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The commander name filter and the permission acknowledgement. */
public class SmallPartsTest extends AppHarness {
  @Test public void commanderFilterMatchesSubstringsInAnyCase() throws Exception {
    CommanderAdapter adapter = new CommanderAdapter(app(), List.of("Atraxa, Praetors' Voice", "Krenko, Mob Boss", "Sheoldred, the Apocalypse"));
    // The query is trimmed and matched case-insensitively as a substring, so "  MOB b" finds
    // "Krenko, Mob Boss". Filtering completes later, so the test polls the count.
    adapter.getFilter().filter("  MOB b");
    await(() -> adapter.getCount() == 1);
    assertEquals("Krenko, Mob Boss", adapter.getItem(0));
    adapter.getFilter().filter("");
    await(() -> adapter.getCount() == 3);
  }

  /**
   * The positive button stays disabled until the box is ticked, runs the callback once and then
   * dismisses. The negative button never runs it.
   */
  @Test public void continueWorksOnlyOnceTheBoxIsTicked() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AtomicInteger allowed = new AtomicInteger();
    AlertDialog dialog = PermissionAcknowledgement.show(activity, "Camera access", "Take a photo.", allowed::incrementAndGet);
    Button allow = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    assertFalse(allow.isEnabled());
    allow.performClick();
    assertEquals(0, allowed.get());
    find(dialog.getWindow().getDecorView(), CheckBox.class, null).performClick();
    assertTrue(allow.isEnabled());
    allow.performClick();
    assertEquals(1, allowed.get());
    assertFalse(dialog.isShowing());
    AlertDialog cancelled = PermissionAcknowledgement.show(activity, "Camera access", "Take a photo.", allowed::incrementAndGet);
    cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals(1, allowed.get());
  }
}
