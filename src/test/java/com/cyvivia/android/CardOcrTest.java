package com.cyvivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CardOcr's line filtering: distinct lines, top to bottom, with a letter and three characters; an unreadable photo is refused. */
@RunWith(RobolectricTestRunner.class)
public class CardOcrTest {
  @Test public void keepsDistinctWordLinesInReadingOrder() throws Exception {
    File photo = File.createTempFile("card", ".jpg");
    Files.write(photo.toPath(), AppHarness.photo("Serra Angel", "4 5", "Vigilance", "Serra Angel", "ab"));
    assertEquals(List.of("Serra Angel", "Vigilance"), CardOcr.read(photo));
    Files.write(photo.toPath(), new byte[] {1, 2, 3});
    assertEquals("Photo could not be read", assertThrows(IOException.class, () -> CardOcr.read(photo)).getMessage());
  }
}
