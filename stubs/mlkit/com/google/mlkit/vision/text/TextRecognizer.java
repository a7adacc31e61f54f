package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ML Kit's on-device text recognizer, whose native libraries the JVM host cannot
 * load. It hands the recognition to Debian's tesseract: the bitmap's pixels are written as a PNG,
 * `tesseract FILE stdout tsv` reads it, and its lines come back grouped by block with their boxes.
 */
public final class TextRecognizer {
  public Task<Text> process(InputImage image) {
    File png = null;
    try {
      png = File.createTempFile("ocr", ".png");
      Bitmap bitmap = image.getBitmapInternal();
      try (FileOutputStream out = new FileOutputStream(png)) {
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Image could not be written");
      }
      Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
      ByteArrayOutputStream tsv = new ByteArrayOutputStream();
      try (InputStream in = tesseract.getInputStream()) { in.transferTo(tsv); }
      if (tesseract.waitFor() != 0) throw new IOException("Text recognition failed");
      return Task.done(parse(tsv.toString(StandardCharsets.UTF_8)));
    } catch (Exception failure) {
      return Task.failed(failure);
    } finally {
      if (png != null) png.delete();
    }
  }

  /** TSV columns: level page block paragraph line word left top width height confidence text. */
  private static Text parse(String tsv) {
    Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
    Map<String, Rect> boxes = new LinkedHashMap<>();
    Map<String, StringBuilder> words = new LinkedHashMap<>();
    for (String row : tsv.split("\n")) {
      String[] cell = row.split("\t", -1);
      if (cell.length < 12 || !cell[0].matches("[45]")) continue;
      String line = cell[2] + ":" + cell[3] + ":" + cell[4];
      if (cell[0].equals("4")) {
        int left = Integer.parseInt(cell[6]), top = Integer.parseInt(cell[7]);
        boxes.put(line, new Rect(left, top, left + Integer.parseInt(cell[8]), top + Integer.parseInt(cell[9])));
        blocks.computeIfAbsent(cell[2], key -> new ArrayList<>());
        words.put(line, new StringBuilder());
      } else if (!cell[11].trim().isEmpty() && words.containsKey(line)) {
        StringBuilder text = words.get(line);
        if (text.length() > 0) text.append(' ');
        text.append(cell[11].trim());
      }
    }
    for (Map.Entry<String, StringBuilder> line : words.entrySet()) {
      if (line.getValue().length() == 0) continue;
      blocks.get(line.getKey().split(":")[0]).add(new Text.Line(line.getValue().toString(), boxes.get(line.getKey())));
    }
    List<Text.TextBlock> result = new ArrayList<>();
    for (List<Text.Line> lines : blocks.values()) if (!lines.isEmpty()) result.add(new Text.TextBlock(lines));
    return new Text(result);
  }

  public void close() {}
}
