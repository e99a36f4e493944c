/*
 * Stand-in for ML Kit's BarcodeScanner, which runs only on Android's native libbarhopper. ZXing
 * finds every QR code and data matrix asked for, several per image, and each comes back as a
 * Barcode with its corners clockwise from the top-left, in a completed Task.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.detector.FinderPattern;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner implements Closeable {
  private final int formats;

  BarcodeScanner(int formats) {
    this.formats = formats;
  }

  public Task<List<Barcode>> process(InputImage image) {
    try {
      Bitmap bitmap = image.getBitmapInternal();
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      List<Barcode> barcodes = new ArrayList<>();
      LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
      if ((formats & Barcode.FORMAT_QR_CODE) != 0) {
        find(new QRCodeMultiReader(), source, 0, 0, Barcode.FORMAT_QR_CODE, barcodes);
      }
      if ((formats & Barcode.FORMAT_DATA_MATRIX) != 0) {
        // ZXing looks for a data matrix from the centre of what it is given outwards, so it is
        // given the box around what stays dark once the codes already found are painted white.
        for (Barcode found : barcodes) {
          Rect box = box(found.getCornerPoints());
          for (int y = Math.max(0, box.top); y <= Math.min(height - 1, box.bottom); y++) {
            for (int x = Math.max(0, box.left); x <= Math.min(width - 1, box.right); x++) {
              pixels[y * width + x] = Color.WHITE;
            }
          }
        }
        Rect box = null;
        for (int i = 0; i < pixels.length; i++) {
          if (Color.green(pixels[i]) >= 128) {
            continue;
          }
          if (box == null) {
            box = new Rect(i % width, i / width, i % width, i / width);
          }
          box.union(i % width, i / width);
        }
        if (box != null) {
          box.inset(-8, -8);
          box.intersect(0, 0, width, height);
          find(new GenericMultipleBarcodeReader(new DataMatrixReader()),
              new RGBLuminanceSource(width, height, pixels).crop(box.left, box.top, box.width(), box.height()),
              box.left, box.top, Barcode.FORMAT_DATA_MATRIX, barcodes);
        }
      }
      return Tasks.forResult(barcodes);
    } catch (RuntimeException error) {
      return Tasks.forException(error);
    }
  }

  private static void find(MultipleBarcodeReader reader, LuminanceSource source, int originX, int originY,
      int format, List<Barcode> barcodes) {
    try {
      for (Result result : reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
        ResultPoint[] points = result.getResultPoints();
        Point[] corners = format == Barcode.FORMAT_QR_CODE ? qrCorners(points) : dataMatrixCorners(points);
        for (Point corner : corners) {
          corner.offset(originX, originY);
        }
        barcodes.add(new Barcode(result.getText(), format, corners));
      }
    } catch (NotFoundException notFound) {
      // Nothing of this format in the image.
    }
  }

  private static Rect box(Point[] points) {
    Rect box = new Rect(points[0].x, points[0].y, points[0].x, points[0].y);
    for (Point point : points) {
      box.union(point.x, point.y);
    }
    return box;
  }

  // ZXing gives a data matrix's corner modules as top-left, bottom-left, bottom-right, top-right.
  private static Point[] dataMatrixCorners(ResultPoint[] points) {
    return new Point[] {point(points[0], 0, 0), point(points[3], 0, 0), point(points[2], 0, 0), point(points[1], 0, 0)};
  }

  // ZXing gives a QR code's bottom-left, top-left and top-right finder pattern centres, which lie
  // 3.5 modules inside the symbol's corners.
  private static Point[] qrCorners(ResultPoint[] points) {
    ResultPoint bottomLeft = points[0];
    ResultPoint topLeft = points[1];
    ResultPoint topRight = points[2];
    float inset = 3.5f * ((FinderPattern) topLeft).getEstimatedModuleSize();
    float acrossX = unit(topLeft, topRight)[0] * inset;
    float acrossY = unit(topLeft, topRight)[1] * inset;
    float downX = unit(topLeft, bottomLeft)[0] * inset;
    float downY = unit(topLeft, bottomLeft)[1] * inset;
    ResultPoint bottomRight = new ResultPoint(
        topRight.getX() + bottomLeft.getX() - topLeft.getX(), topRight.getY() + bottomLeft.getY() - topLeft.getY());
    return new Point[] {
      point(topLeft, -acrossX - downX, -acrossY - downY),
      point(topRight, acrossX - downX, acrossY - downY),
      point(bottomRight, acrossX + downX, acrossY + downY),
      point(bottomLeft, downX - acrossX, downY - acrossY),
    };
  }

  private static float[] unit(ResultPoint from, ResultPoint to) {
    float length = ResultPoint.distance(from, to);
    return new float[] {(to.getX() - from.getX()) / length, (to.getY() - from.getY()) / length};
  }

  private static Point point(ResultPoint point, float shiftX, float shiftY) {
    return new Point(Math.round(point.getX() + shiftX), Math.round(point.getY() + shiftY));
  }

  @Override
  public void close() {
  }
}
