/*
 * NativeImageBarcodeScannerModule.scanImage, taken from the host by its JavaScript name, on
 * images drawn here with ZXing's writers.
 */
package com.talmevio.opmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Draws codes with ZXing's writers, saves them as images, and checks what scanImage resolves or
 * rejects for them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBarcodeScannerTest {
  /**
   * Taken from the React context when each test instance is created, so the application's host
   * must already hold a context.
   */
  private final NativeImageBarcodeScannerModule module = (NativeImageBarcodeScannerModule)
      AppStartTest.reactContext().getNativeModule("NativeImageBarcodeScannerModule");

  /**
   * Copies the matrix onto the bitmap with its top-left corner at (left, top), set bits as black.
   * The matrix must fit inside the bitmap, or setPixel throws.
   */
  private static void draw(Bitmap image, BitMatrix code, int left, int top) {
    for (int y = 0; y < code.getHeight(); y++) {
      for (int x = 0; x < code.getWidth(); x++) {
        image.setPixel(left + x, top + y, code.get(x, y) ? Color.BLACK : Color.WHITE);
      }
    }
  }

  /**
   * Filled white so that the drawn codes are the only dark pixels.
   */
  private static Bitmap blank(int width, int height) {
    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.WHITE);
    return image;
  }

  /**
   * A name ending in .png gives a lossless PNG. Any other name gives a JPEG at quality 95.
   */
  private static File save(Bitmap image, String name) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    try (FileOutputStream output = new FileOutputStream(file)) {
      image.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, output);
    }
    return file;
  }

  /**
   * Blocks until the promise settles, so each test reads the finished result.
   */
  private RecordingPromise scan(String path) throws InterruptedException {
    RecordingPromise promise = new RecordingPromise();
    module.scanImage(path, promise);
    return promise.await();
  }

  @Test
  public void findsEveryQrCodeAndTheDataMatrixInReadingOrder() throws Exception {
    Bitmap image = blank(900, 700);
    // The codes are drawn out of reading order: the Data Matrix at the bottom left, QR-2 at the
    // top right, and QR-1 last at the top left. The expected order QR-1, QR-2, DM-3 therefore
    // comes from position, not from drawing order.
    draw(image, new DataMatrixWriter().encode("DM-3", BarcodeFormat.DATA_MATRIX, 160, 160), 80, 420);
    draw(image, new QRCodeWriter().encode("QR-2", BarcodeFormat.QR_CODE, 240, 240), 560, 64);
    draw(image, new QRCodeWriter().encode("QR-1", BarcodeFormat.QR_CODE, 240, 240), 60, 60);

    RecordingPromise promise = scan(Uri.fromFile(save(image, "codes.png")).toString());

    WritableMap result = (WritableMap) promise.value;
    assertEquals(null, promise.code);
    assertTrue(new File(Uri.parse(result.getString("displayUri")).getPath()).isFile());
    assertEquals(900, result.getInt("imageWidth"));
    assertEquals(700, result.getInt("imageHeight"));
    WritableArray codes = result.getArray("codes");
    assertEquals(3, codes.size());
    // Each pair is the expected type string and decoded value, in the order the codes must be
    // listed.
    String[][] expected = {{"qr", "QR-1"}, {"qr", "QR-2"}, {"data-matrix", "DM-3"}};
    for (int i = 0; i < 3; i++) {
      WritableMap code = codes.getMap(i);
      assertEquals(expected[i][0], code.getString("type"));
      assertEquals(expected[i][1], code.getString("value"));
      assertEquals(4, code.getArray("corners").size());
      WritableMap bounds = code.getMap("bounds");
      // Every box must be wider than 50 pixels and end inside the 900 by 700 image. The height
      // check below does the same for the vertical axis.
      assertTrue(bounds.getInt("width") > 50 && bounds.getInt("x") + bounds.getInt("width") <= 900);
      assertTrue(bounds.getInt("height") > 50 && bounds.getInt("y") + bounds.getInt("height") <= 700);
    }
    // The expected 96 for QR-1's first corner follows from its placement. A 240-pixel version 1
    // code has 29 modules of 8 pixels, which leaves 4 pixels of padding, and the 4-module quiet
    // zone adds 32 more. So the symbol starts at 60 + 4 + 32 = 96 on both axes, within 2 pixels.
    WritableMap topLeft = codes.getMap(0).getArray("corners").getMap(0);
    assertEquals(96, topLeft.getDouble("x"), 2);
    assertEquals(96, topLeft.getDouble("y"), 2);
  }

  @Test
  public void scansTheUprightImageOfAnExifRotatedJpeg() throws Exception {
    // The 400 by 300 upright image is turned by -90 degrees into a stored 300 by 400 JPEG. Its
    // EXIF tag then says to rotate it 90 degrees, so the scanner must apply the tag to get the 400
    // by 300 size back.
    Bitmap upright = blank(400, 300);
    draw(upright, new QRCodeWriter().encode("TURNED", BarcodeFormat.QR_CODE, 200, 200), 40, 50);
    Matrix turnBack = new Matrix();
    turnBack.postRotate(-90);
    File file = save(Bitmap.createBitmap(upright, 0, 0, 400, 300, turnBack, true), "turned.jpg");
    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();

    WritableMap result = (WritableMap) scan(file.getAbsolutePath()).value;

    assertEquals(400, result.getInt("imageWidth"));
    assertEquals(300, result.getInt("imageHeight"));
    WritableMap code = result.getArray("codes").getMap(0);
    assertEquals("TURNED", code.getString("value"));
    // An x below 100 shows that the bounds are in the upright frame, where the code was drawn at x
    // = 40.
    assertTrue(code.getMap("bounds").getInt("x") < 100);
  }

  @Test
  public void rejectsAnEmptyPathAMissingFileAndAFileThatIsNoImage() throws Exception {
    File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
    try (FileOutputStream output = new FileOutputStream(text)) {
      output.write("not an image".getBytes());
    }
    // An empty path and a missing file are both rejected as invalid URIs. A file that exists but
    // is not an image fails at decoding instead.
    assertEquals("E_INVALID_URI", scan("").code);
    assertEquals("E_INVALID_URI", scan("file:///nowhere/missing.jpg").code);
    assertEquals("E_IMAGE_DECODE", scan(text.getAbsolutePath()).code);
  }
}
