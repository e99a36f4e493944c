/*
 * NativeRuntimeModule, taken from the host by its JavaScript name. openFile goes through
 * the manifest's NativeFilePreviewProvider and its paths resource, from the resumed MainActivity.
 */
package com.talmevio.opmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * JUnit makes a new instance for each test method, so the module is looked up again for every test
 * from the shared React context.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeModuleTest {
  private final NativeRuntimeModule module =
      (NativeRuntimeModule) AppStartTest.reactContext().getNativeModule("NativeRuntimeModule");

  /** FileProvider keeps each authority's paths in a static cache; each test has its own cache dir. */
  @Before
  public void forgetCachedProviderPaths() {
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
  }

  /**
   * Writes a file under the app's cache dir that holds only a PDF header, so the tests vary just
   * the file's name, folder and extension. mkdirs creates folders such as file-preview/ when the
   * name carries a path.
   */
  private static File preview(String name) throws IOException {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    file.getParentFile().mkdirs();
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write("%PDF-1.4".getBytes());
    }
    return file;
  }

  /**
   * Starts openFile and then blocks in RecordingPromise.await, which keeps idling the main looper.
   * A result delivered on the main thread or on another thread is therefore in place before the
   * caller reads code or value.
   */
  private RecordingPromise open(String uri) throws InterruptedException {
    RecordingPromise promise = new RecordingPromise();
    module.openFile(uri, promise);
    return promise.await();
  }

  /**
   * Registers a reader activity whose VIEW filter matches only content: URIs of type
   * application/pdf. It then builds MainActivity up to resumed, so the React host records it as
   * the current activity. checkActivities(true) makes a start with no matching activity throw, and
   * the .doc case below depends on that.
   */
  private static Activity resumedActivityWithPdfReader() throws Exception {
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("application/pdf");
    filter.addDataScheme("content");
    ComponentName reader = new ComponentName("reader.app", "reader.app.View");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(reader);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(reader, filter);
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    return activity;
  }

  @Test
  public void isInDroiResolvesFromTheCgroupFileAndExitAppResolvesNull() throws Exception {
    // Both results are read without await, so isInDroi must resolve false, and exitApp must settle
    // with a null value, before their calls return.
    RecordingPromise droi = new RecordingPromise();
    module.isInDroi(droi);
    assertEquals(false, droi.value);
    assertNull(droi.code);

    RecordingPromise exit = new RecordingPromise();
    module.exitApp(exit);
    assertEquals(0, exit.settled.getCount());
    assertNull(exit.value);
  }

  @Test
  public void openFileOffersThePreviewAsAContentUriToAReader() throws Exception {
    // The upper-case extension in Scan.PDF must still give the type application/pdf.
    File file = preview("file-preview/Scan.PDF");
    Activity activity = resumedActivityWithPdfReader();

    RecordingPromise promise = open(Uri.fromFile(file).toString());

    assertNull(promise.code);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // The authority is the provider's. The path keeps the file-preview folder and the name's
    // original case.
    Uri expected = Uri.parse("content://com.talmevio.opmapp.FilePreviewProvider/file-preview/Scan.PDF");
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(expected, intent.getData());
    assertEquals(expected, intent.getClipData().getItemAt(0).getUri());
    assertEquals("application/pdf", intent.getType());
    // The reader gets the content URI both as data and in ClipData, and it needs the read grant
    // flag to open it.
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void openFileRefusesWhatItCannotOpen() throws Exception {
    File outside = preview("other.pdf");
    File unknown = preview("file-preview/notes.zzq");
    File word = preview("file-preview/letter.doc");
    // A file: URI of the cache dir plus /file-preview/, kept as a string so that ../ and a missing
    // name can be appended as they stand.
    String previews = Uri.fromFile(outside.getParentFile()).toString() + "/file-preview/";

    // In order, these cases give E_INVALID_FILE: another authority, a file outside file-preview, a
    // path that climbs out with ../, and a file that does not exist. An unknown extension gives
    // E_UNSUPPORTED_FILE.
    assertEquals("E_INVALID_FILE", open("content://elsewhere/file-preview/a.pdf").code);
    assertEquals("E_INVALID_FILE", open(Uri.fromFile(outside).toString()).code);
    assertEquals("E_INVALID_FILE", open(previews + "../other.pdf").code);
    assertEquals("E_INVALID_FILE", open(previews + "missing.pdf").code);
    assertEquals("E_UNSUPPORTED_FILE", open(Uri.fromFile(unknown).toString()).code);
    // With no resumed activity the .doc gives E_NO_ACTIVITY. Once MainActivity is resumed it gives
    // E_NO_READER, because the only reader registered accepts just application/pdf.
    assertEquals("E_NO_ACTIVITY", open(Uri.fromFile(word).toString()).code);

    resumedActivityWithPdfReader();
    assertEquals("E_NO_READER", open(Uri.fromFile(word).toString()).code);
  }
}
