/*
 * Scans one image file for QR codes and data matrix codes and returns the codes with their
 * corners. A request turns the file upright from its EXIF orientation and writes it as a JPEG in
 * the cache directory. That JPEG is decoded again, and ML Kit and ZXing then read the same pixels
 * in parallel. merge keeps every QR code from ML Kit and at most one data matrix, and the results
 * are sorted into reading order. They are returned with image size and file URI, so the caller
 * draws corners on exactly the image that was scanned.
 */
package com.talmevio.opmapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.talmevio.iorthoapp.NativeImageBarcodeScannerModuleSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge module whose scanImage settles its promise on a background thread, never on the calling
 * thread.
 */
public class NativeImageBarcodeScannerModule extends NativeImageBarcodeScannerModuleSpec {
  /**
   * One thread, so scan requests run one at a time in arrival order and never hold more than one
   * set of full-size bitmaps.
   */
  private static final ExecutorService REQUEST_EXECUTOR = Executors.newSingleThreadExecutor();
  /**
   * Two threads, so the ML Kit task and the ZXing task of one request can run at the same time.
   */
  private static final ExecutorService SCANNER_EXECUTOR = Executors.newFixedThreadPool(2);

  private final ReactApplicationContext context;

  public NativeImageBarcodeScannerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
  }

  /**
   * Resolves with displayUri, imageWidth, imageHeight and codes, or rejects with E_INVALID_URI,
   * E_IMAGE_DECODE or E_SCAN_FAILED. On success the JPEG in the cache directory is kept for the
   * caller to show; on failure after it is created, it is deleted.
   */
  @Override
  public void scanImage(String imagePath, Promise promise) {
    // Checked before queuing, so a null or empty path is rejected at once without taking the
    // request thread.
    if (imagePath == null || imagePath.isEmpty()) {
      promise.reject("E_INVALID_URI", "Snapshot URI is empty");
      return;
    }

    REQUEST_EXECUTOR.execute(() -> {
      File snapshotFile = null;
      File normalizedFile = null;
      Bitmap sourceBitmap = null;
      Bitmap orientedBitmap = null;
      Bitmap normalizedBitmap = null;
      long decodeStart = 0;

      try {
        decodeStart = SystemClock.elapsedRealtimeNanos();
        if (imagePath.startsWith("file://")) {
          snapshotFile = new File(Uri.parse(imagePath).getPath());
        } else {
          snapshotFile = new File(imagePath);
        }

        if (!snapshotFile.isFile()) {
          promise.reject("E_INVALID_URI", "Snapshot file does not exist");
          return;
        }

        sourceBitmap = BitmapFactory.decodeFile(snapshotFile.getAbsolutePath());
        if (sourceBitmap == null) {
          promise.reject("E_IMAGE_DECODE", "Could not decode snapshot");
          return;
        }

        // If the tag is missing, ORIENTATION_NORMAL is used and orient hands back the source
        // bitmap unchanged.
        int orientation =
            new ExifInterface(snapshotFile.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        orientedBitmap = orient(sourceBitmap, orientation);

        // Write the upright image to a temp file so the caller can display exactly what was scanned.
        normalizedFile = File.createTempFile("scan-", ".jpg", context.getCacheDir());
        try (FileOutputStream output = new FileOutputStream(normalizedFile)) {
          if (!orientedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
            throw new ImageDecodeException("Could not write normalized snapshot");
          }
        }
        // orient may return the source itself, and recycling it twice must be avoided. The fields
        // are nulled so the finally block does not recycle them again.
        if (orientedBitmap != sourceBitmap) {
          orientedBitmap.recycle();
        }
        sourceBitmap.recycle();
        sourceBitmap = null;
        orientedBitmap = null;

        // Decoding the written JPEG means both engines see the same compressed pixels the caller
        // will display. A separate effectively final local is needed because normalizedBitmap is
        // reassigned and cannot be captured by the lambdas.
        Bitmap decodedBitmap = BitmapFactory.decodeFile(normalizedFile.getAbsolutePath());
        normalizedBitmap = decodedBitmap;
        if (normalizedBitmap == null) {
          throw new ImageDecodeException("Could not decode normalized snapshot");
        }
        long scanStart = SystemClock.elapsedRealtimeNanos();
        long[] engineDurations = new long[2];
        // Each task writes its own slot of engineDurations, so the two timings do not overwrite
        // each other.
        CompletableFuture<List<CodeResult>> googleMlKit = CompletableFuture.supplyAsync(() -> {
          long started = SystemClock.elapsedRealtimeNanos();
          try {
            return scanMlKit(decodedBitmap);
          } finally {
            engineDurations[0] = SystemClock.elapsedRealtimeNanos() - started;
          }
        }, SCANNER_EXECUTOR);
        CompletableFuture<CodeResult> zxing = CompletableFuture.supplyAsync(() -> {
          long started = SystemClock.elapsedRealtimeNanos();
          try {
            return scanZxing(decodedBitmap);
          } finally {
            engineDurations[1] = SystemClock.elapsedRealtimeNanos() - started;
          }
        }, SCANNER_EXECUTOR);
        // Wait for both engines to finish, whether they succeed or fail.
        CompletableFuture.allOf(
                googleMlKit.handle((result, throwable) -> null),
                zxing.handle((result, throwable) -> null))
            .join();
        // join rethrows a failure from either engine as an exception; that is caught below and
        // leads to E_SCAN_FAILED.
        List<CodeResult> results = merge(googleMlKit.join(), zxing.join());
        // Top to bottom; codes on roughly the same row go left to right.
        results.sort((first, second) -> {
          int firstTop = bounds(first.corners)[1];
          int secondTop = bounds(second.corners)[1];
          // Tops within 8 pixels count as one row. For example, tops 100 and 106 are compared by
          // left edge, while tops 100 and 120 are ordered by top.
          if (Math.abs(firstTop - secondTop) > 8) {
            return Integer.compare(firstTop, secondTop);
          }
          return Integer.compare(bounds(first.corners)[0], bounds(second.corners)[0]);
        });

        WritableArray codes = Arguments.createArray();
        for (CodeResult result : results) {
          codes.pushMap(toMap(result, normalizedBitmap.getWidth(), normalizedBitmap.getHeight()));
        }

        WritableMap response = Arguments.createMap();
        response.putString("displayUri", Uri.fromFile(normalizedFile).toString());
        response.putInt("imageWidth", normalizedBitmap.getWidth());
        response.putInt("imageHeight", normalizedBitmap.getHeight());
        response.putArray("codes", codes);
        // mergeMs subtracts the slower engine's time from the time since scanStart, since the
        // engines ran in parallel; toMillis floors a negative gap to zero.
        Log.d(
            "ImageBarcodeScanner",
            "decodeMs=" + toMillis(scanStart - decodeStart) +
            " mlKitMs=" + toMillis(engineDurations[0]) +
            " zxingMs=" + toMillis(engineDurations[1]) +
            " mergeMs=" + toMillis(SystemClock.elapsedRealtimeNanos() - scanStart -
                Math.max(engineDurations[0], engineDurations[1])));
        promise.resolve(response);
      } catch (IOException | ImageDecodeException error) {
        // The caller never receives the URI of a failed scan, so the file is removed here.
        if (normalizedFile != null) {
          normalizedFile.delete();
        }
        promise.reject("E_IMAGE_DECODE", error);
      } catch (Exception error) {
        if (normalizedFile != null) {
          normalizedFile.delete();
        }
        promise.reject("E_SCAN_FAILED", error);
      } finally {
        if (sourceBitmap != null) {
          sourceBitmap.recycle();
        }
        if (orientedBitmap != null && orientedBitmap != sourceBitmap) {
          orientedBitmap.recycle();
        }
        if (normalizedBitmap != null) {
          normalizedBitmap.recycle();
        }
      }
    });
  }

  /**
   * Integer division truncates, so 1_999_999 ns gives 1 ms; negative input gives 0.
   */
  private static long toMillis(long durationNanos) {
    return Math.max(0, durationNanos / 1_000_000);
  }

  // Keeps every QR code and a single data matrix, preferring the one ML Kit found over ZXing's.
  static List<CodeResult> merge(List<CodeResult> mlKitResults, CodeResult zxingDataMatrix) {
    List<CodeResult> merged = new ArrayList<>();
    CodeResult mlKitDataMatrix = null;
    for (CodeResult result : mlKitResults) {
      if ("qr".equals(result.type)) merged.add(result);
      if ("data-matrix".equals(result.type) && mlKitDataMatrix == null) mlKitDataMatrix = result;
    }
    // ML Kit's first data matrix wins; ZXing's result, which may be null, is used only when ML Kit
    // found none.
    CodeResult dataMatrix = mlKitDataMatrix != null ? mlKitDataMatrix : zxingDataMatrix;
    if (dataMatrix != null) merged.add(dataMatrix);
    return merged;
  }

  /**
   * Marks failures in reading or writing the image, which are reported as E_IMAGE_DECODE rather
   * than E_SCAN_FAILED.
   */
  private static class ImageDecodeException extends Exception {
    ImageDecodeException(String message) {
      super(message);
    }
  }

  /**
   * Applies the EXIF transform with postRotate and postScale in order. TRANSPOSE, for example,
   * rotates by 90 and then mirrors horizontally.
   */
  private static Bitmap orient(Bitmap source, int orientation) {
    Matrix matrix = new Matrix();
    switch (orientation) {
      case ExifInterface.ORIENTATION_TRANSPOSE:
        matrix.postRotate(90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.postRotate(90);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.postRotate(270);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        matrix.postRotate(270);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.postRotate(180);
        break;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        matrix.postScale(1, -1);
        break;
      // NORMAL, UNDEFINED and unknown values return the same instance, not a copy.
      default:
        return source;
    }
    return Bitmap.createBitmap(
        source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
  }

  /**
   * Builds and closes a fresh client on each call and blocks the calling thread until ML Kit
   * finishes.
   */
  static List<CodeResult> scanMlKit(Bitmap bitmap) {
    BarcodeScannerOptions options =
        new BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_DATA_MATRIX)
            .build();
    BarcodeScanner scanner = BarcodeScanning.getClient(options);
    try {
      List<CodeResult> results = new ArrayList<>();
      // Rotation 0 is passed because the bitmap has already been made upright.
      for (Barcode barcode : Tasks.await(scanner.process(InputImage.fromBitmap(bitmap, 0)))) {
        Point[] corners = barcode.getCornerPoints();
        String value = barcode.getRawValue();
        // Codes without a raw value or without exactly four corners are dropped, because sorting
        // and toMap depend on the corners.
        if (value == null || value.isEmpty() || corners == null || corners.length != 4) continue;
        String type = null;
        if (barcode.getFormat() == Barcode.FORMAT_QR_CODE) type = "qr";
        if (barcode.getFormat() == Barcode.FORMAT_DATA_MATRIX) type = "data-matrix";
        if (type != null) results.add(new CodeResult(type, value, corners));
      }
      return results;
    } catch (Exception error) {
      // Wraps checked exceptions so the CompletableFuture fails and the request rejects with
      // E_SCAN_FAILED.
      throw new RuntimeException(error);
    } finally {
      scanner.close();
    }
  }

  /**
   * Finds at most one data matrix. It tries the whole image, then for each crop size the four
   * corners and a grid of half-overlapping tiles, and returns the first hit. Returns null when
   * nothing is found.
   */
  static CodeResult scanZxing(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // One int per pixel for the whole image, in the ARGB form RGBLuminanceSource reads.
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    hints.put(
        DecodeHintType.POSSIBLE_FORMATS,
        Arrays.asList(BarcodeFormat.DATA_MATRIX));
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    CodeResult full = decodeDataMatrix(source, hints, 0, 0);
    if (full != null) return full;

    // Small codes in large images: retry on the four corners, then on overlapping tiles.
    int shortestSide = Math.min(width, height);
    // Sizes are kept in order and duplicates are dropped. For shortest side 3000 they are 160,
    // 1000 and 1500; for shortest side 300 all three are 160, so one pass is made.
    LinkedHashSet<Integer> cropSizes = new LinkedHashSet<>(Arrays.asList(
        Math.min(160, shortestSide),
        Math.max(160, shortestSide / 3),
        Math.max(160, shortestSide / 2)));

    for (int cropSize : cropSizes) {
      int cropWidth = Math.min(cropSize, width);
      int cropHeight = Math.min(cropSize, height);
      for (int[] offset : new int[][] {
        {0, 0},
        {width - cropWidth, 0},
        {0, height - cropHeight},
        {width - cropWidth, height - cropHeight},
      }) {
        CodeResult result = decodeDataMatrix(
            source.crop(offset[0], offset[1], cropWidth, cropHeight), hints, offset[0], offset[1]);
        if (result != null) return result;
      }

      // Crops match the corner tries, and each crop's origin is passed on so its points map back
      // to full-image coordinates.
      List<Integer> yOffsets = tileOrigins(height, cropHeight);
      List<Integer> xOffsets = tileOrigins(width, cropWidth);
      for (int yOffset : yOffsets) {
        for (int xOffset : xOffsets) {
          CodeResult result = decodeDataMatrix(
              source.crop(xOffset, yOffset, cropWidth, cropHeight), hints, xOffset, yOffset);
          if (result != null) return result;
        }
      }
    }
    return null;
  }

  /**
   * Start offsets step by half a tile and always end exactly at imageLength minus tileLength. For
   * example, length 1000 and tile 333 give 0, 166, 332, 498, 664, 667; a tile as long as the image
   * gives just 0.
   */
  private static List<Integer> tileOrigins(int imageLength, int tileLength) {
    List<Integer> origins = new ArrayList<>();
    int maxOffset = imageLength - tileLength;
    int step = Math.max(1, tileLength / 2);
    for (int offset = 0; offset < maxOffset; offset += step) {
      origins.add(offset);
    }
    origins.add(maxOffset);
    return origins;
  }

  /**
   * Returns null when ZXing reports NotFoundException or the result has empty text or fewer than
   * two points.
   */
  private static CodeResult decodeDataMatrix(
      LuminanceSource source,
      Map<DecodeHintType, Object> hints,
      int originX,
      int originY) {
    try {
      BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(source));
      Result result = new MultiFormatReader().decode(binary, hints);
      if (result.getText() == null || result.getText().isEmpty()) return null;
      ResultPoint[] points = result.getResultPoints();
      if (points == null || points.length < 2) return null;
      // Four points are put in corner order; two or three become their axis-aligned box.
      Point[] mapped = points.length == 4 ? order(points) : enclosing(points);
      // Shifts the points from crop coordinates into full-image coordinates.
      for (Point point : mapped) point.offset(originX, originY);
      return new CodeResult("data-matrix", result.getText(), mapped);
    } catch (NotFoundException error) {
      return null;
    }
  }

  // Sorts the points by angle around their center, starting with the top-left one.
  private static Point[] order(ResultPoint[] points) {
    float centerX = 0;
    float centerY = 0;
    for (ResultPoint point : points) {
      centerX += point.getX();
      centerY += point.getY();
    }
    centerX /= points.length;
    centerY /= points.length;
    ResultPoint[] ordered = points.clone();
    float finalCenterX = centerX;
    float finalCenterY = centerY;
    // With y pointing down, increasing atan2 runs clockwise on screen. For points (0,0), (10,0),
    // (10,10), (0,10) around center (5,5), the angles are -135, -45, 45 and 135 degrees, giving
    // TL, TR, BR, BL.
    Arrays.sort(ordered, (first, second) -> Double.compare(
        Math.atan2(first.getY() - finalCenterY, first.getX() - finalCenterX),
        Math.atan2(second.getY() - finalCenterY, second.getX() - finalCenterX)));
    // The point with the smallest x+y becomes the start, so the clockwise order begins at the
    // point nearest the image origin.
    int start = 0;
    for (int i = 1; i < ordered.length; i++) {
      if (ordered[i].getX() + ordered[i].getY()
          < ordered[start].getX() + ordered[start].getY()) {
        start = i;
      }
    }
    Point[] corners = new Point[4];
    for (int i = 0; i < corners.length; i++) {
      // The modulo 4 expects exactly four points, which is the only case in which decodeDataMatrix
      // calls this method.
      ResultPoint point = ordered[(start + i) % 4];
      corners[i] = new Point(Math.round(point.getX()), Math.round(point.getY()));
    }
    return corners;
  }

  /**
   * Gives the box in the same TL, TR, BR, BL order that order produces.
   */
  private static Point[] enclosing(ResultPoint[] points) {
    int left = Integer.MAX_VALUE;
    int top = Integer.MAX_VALUE;
    int right = 0;
    int bottom = 0;
    for (ResultPoint point : points) {
      left = Math.min(left, Math.round(point.getX()));
      top = Math.min(top, Math.round(point.getY()));
      right = Math.max(right, Math.round(point.getX()));
      bottom = Math.max(bottom, Math.round(point.getY()));
    }
    return new Point[] {
      new Point(left, top), new Point(right, top), new Point(right, bottom),
      new Point(left, bottom)
    };
  }

  /**
   * Returns left, top, right, bottom. right and bottom start at 0, so they are never negative.
   */
  private static int[] bounds(Point[] corners) {
    int left = Integer.MAX_VALUE;
    int top = Integer.MAX_VALUE;
    int right = 0;
    int bottom = 0;
    for (Point corner : corners) {
      left = Math.min(left, corner.x);
      top = Math.min(top, corner.y);
      right = Math.max(right, corner.x);
      bottom = Math.max(bottom, corner.y);
    }
    return new int[] {left, top, right, bottom};
  }

  /**
   * The bounds are computed from the clamped corners, so the box always lies inside the image.
   */
  private static WritableMap toMap(CodeResult result, int width, int height) {
    WritableMap code = Arguments.createMap();
    code.putString("type", result.type);
    code.putString("value", result.value);

    WritableArray corners = Arguments.createArray();
    Point[] clamped = new Point[result.corners.length];
    for (int i = 0; i < result.corners.length; i++) {
      Point corner = result.corners[i];
      // Each coordinate is clamped into 0 to width and 0 to height, so a point such as (-3, 50)
      // becomes (0, 50).
      clamped[i] = new Point(Math.max(0, Math.min(width, corner.x)), Math.max(0, Math.min(height, corner.y)));
      WritableMap point = Arguments.createMap();
      point.putDouble("x", clamped[i].x);
      point.putDouble("y", clamped[i].y);
      corners.pushMap(point);
    }

    int[] boxBounds = bounds(clamped);
    WritableMap bounds = Arguments.createMap();
    bounds.putInt("x", boxBounds[0]);
    bounds.putInt("y", boxBounds[1]);
    bounds.putInt("width", boxBounds[2] - boxBounds[0]);
    bounds.putInt("height", boxBounds[3] - boxBounds[1]);

    code.putArray("corners", corners);
    code.putMap("bounds", bounds);
    return code;
  }

  /**
   * A single detected code. type is "qr" or "data-matrix".
   */
  static class CodeResult {
    final String type;
    final String value;
    /**
     * Corner points in full-image pixel coordinates of the upright bitmap; merge, the sort and
     * toMap only read them.
     */
    final Point[] corners;

    CodeResult(String type, String value, Point[] corners) {
      this.type = type;
      this.value = value;
      this.corners = corners;
    }
  }
}
