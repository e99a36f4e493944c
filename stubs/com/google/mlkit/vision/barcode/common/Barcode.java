/*
 * Stand-in for ML Kit's Barcode: one code found, with its raw value, format (ML Kit's numbers) and
 * four corner points clockwise from the top-left.
 */
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;

public class Barcode {
  public static final int FORMAT_DATA_MATRIX = 16;
  public static final int FORMAT_QR_CODE = 256;

  private final String rawValue;
  private final int format;
  private final Point[] cornerPoints;

  public Barcode(String rawValue, int format, Point[] cornerPoints) {
    this.rawValue = rawValue;
    this.format = format;
    this.cornerPoints = cornerPoints;
  }

  public String getRawValue() {
    return rawValue;
  }

  public int getFormat() {
    return format;
  }

  public Point[] getCornerPoints() {
    return cornerPoints;
  }
}
