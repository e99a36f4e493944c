/*
 * Stand-in for ML Kit's BarcodeScanner, which runs only on Android's native libbarhopper. ZXing
 * finds every QR code and data matrix asked for, several per image, and each comes back as a
 * Barcode with its corners clockwise from the top-left, in a completed Task.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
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
      if (image.getRotationDegrees() != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(image.getRotationDegrees());
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      }
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
      List<Barcode> barcodes = new ArrayList<>();
      if ((formats & Barcode.FORMAT_QR_CODE) != 0) {
        find(new QRCodeMultiReader(), binary, Barcode.FORMAT_QR_CODE, barcodes);
      }
      if ((formats & Barcode.FORMAT_DATA_MATRIX) != 0) {
        find(new GenericMultipleBarcodeReader(new DataMatrixReader()), binary, Barcode.FORMAT_DATA_MATRIX, barcodes);
      }
      return Tasks.forResult(barcodes);
    } catch (RuntimeException error) {
      return Tasks.forException(error);
    }
  }

  private static void find(MultipleBarcodeReader reader, BinaryBitmap binary, int format, List<Barcode> barcodes) {
    try {
      for (Result result : reader.decodeMultiple(binary)) {
        ResultPoint[] points = result.getResultPoints();
        barcodes.add(new Barcode(result.getText(), format,
            format == Barcode.FORMAT_QR_CODE ? qrCorners(points) : dataMatrixCorners(points)));
      }
    } catch (NotFoundException notFound) {
      // Nothing of this format in the image.
    }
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
