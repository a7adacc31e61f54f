package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** Stand-in for ML Kit's InputImage: the bitmap to read and its rotation in degrees. */
public final class InputImage {
  private final Bitmap bitmap;
  private final int rotation;

  private InputImage(Bitmap bitmap, int rotation) { this.bitmap = bitmap; this.rotation = rotation; }

  public static InputImage fromBitmap(Bitmap bitmap, int rotation) { return new InputImage(bitmap, rotation); }

  public Bitmap getBitmapInternal() { return bitmap; }

  public int getRotationDegrees() { return rotation; }
}
