/*
 * Drives CameraActivity against the stub server by playing the camera app. The activity launches
 * ACTION_IMAGE_CAPTURE with a provider URI, and the test writes or withholds a JPEG there. The
 * tests check that cancelling keeps the previous photo, identification and the choice of printing,
 * the intake hand-off, discarding and search by name. On-device text reading is checked on a
 * sideways photo carrying EXIF orientation. The capture provider is checked to answer only for
 * capture photo names and to refuse a path that leaves the files folder.
 */
package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The camera screen, on-device text reading and the capture provider. */
public class CameraTest extends AppHarness {
  /**
   * The confirmation dialog shown before taking and identifying a photo needs its checkbox ticked
   * before the positive button proceeds.
   */
  static void acknowledge() {
    find(dialog().getWindow().getDecorView(), CheckBox.class, null).performClick();
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
  }

  /** Plays the camera app: writes the photo through the provider's URI, or cancels. */
  static Uri capture(CameraActivity activity, byte[] jpeg) throws Exception {
    click(activity, "Take card photo");
    acknowledge();
    // The camera intent must carry EXTRA_OUTPUT. The photo is written through the content
    // resolver, as a separate camera app would.
    ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    if (jpeg != null) try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(jpeg); }
    // Passing null jpeg writes nothing and reports RESULT_CANCELED.
    shadowOf(activity).receiveResult(camera.intent, jpeg == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
    return output;
  }

  @Test public void photoIdentifyChoosePrintingAndGoOnToIntake() throws Exception {
    long user = signIn();
    CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
    Uri first = capture(activity, photo("Lightning Bolt"));
    assertTrue(text(activity).contains("Photo saved. Tap Identify when connected."));
    capture(activity, null);
    assertTrue(text(activity).contains("Capture cancelled. Previous photo preserved."));
    // After the cancel, the stored photo name is still the first capture's, the URI's last
    // segment.
    assertEquals(first.getLastPathSegment(), NativeSync.store(app(), user).getString("photo", null));
    click(activity, "Identify saved photo");
    acknowledge();
    awaitText(activity, "Lightning Bolt · M10 #146 · 100%");
    click(activity, "Lightning Bolt · M10 #146 · 100%");
    await(() -> showing("Choose your exact printing"));
    // The first item is the first printing. clickOnItem(1) picks the second, whose collector
    // number 149 is checked in the intake card.
    assertEquals("Magic 2010 · M10 #146", shadowOf(dialog()).getItems()[0].toString());
    shadowOf(dialog()).clickOnItem(1);
    Intent intake = nextStarted(activity);
    assertEquals("149", new JSONObject(intake.getStringExtra("card")).getString("collector_number"));
    click(activity, "Discard photo");
    // Discarding deletes the file named by the URI's last segment in getFilesDir.
    assertFalse(new File(app().getFilesDir(), first.getLastPathSegment()).exists());
    type(activity, "Printed card name", "counterspell");
    // The current dialog is kept so the await below can tell when the name search opens a new one.
    AlertDialog printings = dialog();
    click(activity, "Find card by name");
    await(() -> dialog() != printings);
    assertEquals("Tempest · TMP #57", shadowOf(dialog()).getItems()[0].toString());
  }

  /** The photo as phone cameras save it: the pixels turned a quarter left, with EXIF orientation 6 to turn them upright. */
  static byte[] sideways(byte[] jpeg) throws Exception {
    BufferedImage upright = ImageIO.read(new ByteArrayInputStream(jpeg));
    // Width and height swap. A one-line photo of 1000×220 becomes 220×1000.
    BufferedImage turned = new BufferedImage(upright.getHeight(), upright.getWidth(), BufferedImage.TYPE_INT_RGB);
    Graphics2D canvas = turned.createGraphics();
    // A point (x, y) maps to (y, W − x), W being the upright width, so the top-left goes to the
    // bottom-left, a quarter turn counterclockwise.
    canvas.translate(0, upright.getWidth()); canvas.rotate(-Math.PI / 2); canvas.drawImage(upright, 0, 0, null); canvas.dispose();
    File file = File.createTempFile("sideways", ".jpg");
    ImageIO.write(turned, "jpg", file);
    ExifInterface exif = new ExifInterface(file.getPath());
    // ImageIO writes no EXIF, so orientation 6 (rotate 90° clockwise to view) is added afterwards
    // and saveAttributes rewrites the file.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    return Files.readAllBytes(file.toPath());
  }

  @Test public void cardTextIsReadOnTheDeviceAndOfferedAsNames() throws Exception {
    signIn();
    CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
    capture(activity, sideways(photo("Goblin Guide")));
    click(activity, "Read card text on device");
    await(() -> showing("Choose the printed card name"));
    // The message lists the offered names if the expected one is missing.
    assertTrue(Arrays.toString(shadowOf(dialog()).getItems()), Arrays.asList(shadowOf(dialog()).getItems()).contains("Goblin Guide"));
    shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf("Goblin Guide"));
    // Picking a name fills the printed-name field used by search.
    assertEquals("Goblin Guide", DecksTest.field(activity, "Printed card name"));
  }

  @Test public void captureProviderDescribesAndOpensCapturePhotosOnly() throws Exception {
    // The name has the provider's accepted form, digits, underscore, a UUID and ".jpg".
    String name = "12_0f8fad5b-d9cb-469f-a165-70867728950e.jpg";
    // The file is created empty, so the provider's size column reads 0.
    assertTrue(new File(app().getFilesDir(), name).createNewFile());
    Uri photo = Uri.parse("content://com.cyvivia.android.capture/" + name);
    try (Cursor cursor = app().getContentResolver().query(photo, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(name, cursor.getString(0));
      assertEquals(0, cursor.getLong(1));
    }
    assertEquals("image/jpeg", app().getContentResolver().getType(photo));
    // A name outside the photo form gets no cursor, even though it is a real app file name.
    assertNull(app().getContentResolver().query(Uri.parse("content://com.cyvivia.android.capture/secure_session.xml"), null, null, null, null));
    try {
      // The encoded "../" makes this name leave the files folder. It is refused even though it
      // ends in ".jpg".
      app().getContentResolver().openOutputStream(Uri.parse("content://com.cyvivia.android.capture/..%2Fshared_prefs%2Fx.jpg"));
      fail("Opened a name that is not a capture photo");
    } catch (FileNotFoundException expected) { }
  }
}
