/*
 * Reads candidate card-name lines from a photo on the device with ML Kit text recognition. The
 * image is scaled down while decoding, turned upright from its EXIF orientation and recognised,
 * and the distinct lines are returned from top to bottom. read blocks on Tasks.await, so it is
 * called off the main thread, as CameraActivity does through its worker.
 */
package com.cyvivia.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * On-device OCR. The image never leaves the phone here; callers only receive
 * text candidates and decide whether to search/ship anything.
 */
public final class CardOcr {
    public static List<String> read(File source) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        bounds.inSampleSize = 1;
        // Doubles the sample size until the longer side is at most 2600 pixels: a 4000×3000 photo
        // gives inSampleSize 2 and about 2000×1500. If the bounds could not be read, outWidth is
        // -1 and the loop is skipped.
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 2600)
            bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), bounds);
        // The full decode returns null for an unreadable file; this check runs before the
        // recognizer is created, so nothing needs closing.
        if (bitmap == null) throw new IOException("Photo could not be read");
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        try {
            // Orientation is applied to the pixels the same way as for uploads, so the recognizer
            // sees upright text.
            ExifInterface exif = new ExifInterface(source.getPath());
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
            if (!matrix.isIdentity()) {
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (oriented != bitmap) bitmap.recycle();
                bitmap = oriented;
            }
            // Rotation 0 is passed because the bitmap is already upright.
            Text recognized = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)));
            List<Text.Line> lines = new ArrayList<>();
            for (Text.TextBlock block : recognized.getTextBlocks()) lines.addAll(block.getLines());
            // Order lines top to bottom; lines without a bounding box go last.
            lines.sort(Comparator.comparingInt(line -> line.getBoundingBox() == null
                ? Integer.MAX_VALUE : line.getBoundingBox().top));
            // The linked set drops repeated lines while keeping each one at its first, top-most
            // position.
            LinkedHashSet<String> result = new LinkedHashSet<>();
            for (Text.Line line : lines) {
                String text = line.getText().trim();
                // Keeps lines longer than two characters that contain a Latin letter: "2/3" and
                // "Ox" are dropped, "Sol Ring" stays.
                if (text.length() > 2 && text.matches(".*[A-Za-z].*")) result.add(text);
            }
            return new ArrayList<>(result);
        } finally {
            // Runs on success and failure alike; the returned strings are copies that do not
            // depend on the recognizer or the bitmap.
            recognizer.close();
            bitmap.recycle();
        }
    }
}
