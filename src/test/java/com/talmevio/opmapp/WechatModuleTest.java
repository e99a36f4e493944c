/*
 * NativeWechatModule, taken from the host by its JavaScript name, with the real WeChat
 * SDK. WeChat is played here: package com.tencent.mm with WeChat's public certificate, requests
 * read from the intents started to it, replies sent with the SDK's MMessageActV2 and delivered by
 * launching WXEntryActivity with the intent they start.
 */
package com.talmevio.opmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.WritableMap;
import com.talmevio.opmapp.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WechatModuleTest {
  /**
   * A fresh Robolectric application for each test, which records installed packages, started
   * activities and sent broadcasts.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Looked up on every call. The refresh test calls it only so the module exists before the
   * baseline count of registrations is taken.
   */
  private NativeWechatModule module() {
    return (NativeWechatModule) AppStartTest.reactContext().getNativeModule("NativeWechatModule");
  }

  /**
   * Installs a package named com.tencent.mm whose signature is the value the SDK holds in
   * WXApiImplComm.WX_APP_SIGNATURE, read by reflection. Without this install, login rejects with
   * uninstall and the installed check resolves false.
   */
  private void installWeChat() throws Exception {
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    wechat.signatures = new Signature[] {new Signature((String) ReflectionHelpers.getStaticField(
        Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
    shadowOf(app.getPackageManager()).installPackage(wechat);
  }

  /** The next request the app sent to WeChat. */
  private Bundle sentToWeChat() {
    // Each call takes one started activity off the recorded queue. The test fails if that start
    // went to any package other than WeChat's.
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
    return intent.getExtras();
  }

  /** WeChat answers a login; the reply reaches WXEntryActivity, which must finish. */
  private void reply(int errCode, String code) {
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = errCode;
    resp.code = code;
    // The state is set to the value that the successful login result is later expected to carry.
    resp.state = "iortho_rn_wechat";
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    // The token key and the sendresp content with this app's APP_ID are put into the reply as
    // WeChat's side would put them.
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.content = "weixin://sendresp?appid=" + NativeWechatModule.APP_ID;
    args.bundle = bundle;
    // The wrapper reports WeChat's package name, so the reply is sent as from com.tencent.mm while
    // the start is still recorded on the test application.
    MMessageActV2.send(new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        return "com.tencent.mm";
      }
    }, args);
    // The intent that MMessageActV2 started is used to launch WXEntryActivity. setup() drives the
    // activity through create and resume, and it must call finish by itself once it has handled
    // the reply.
    WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity())
        .setup().get();
    assertTrue(entry.isFinishing());
  }

  /**
   * Returns without awaiting. A successful or refused login settles only when reply() delivers an
   * answer, while the no-WeChat case rejects during the call itself.
   */
  private RecordingPromise login() {
    RecordingPromise promise = new RecordingPromise();
    module().login(promise);
    return promise;
  }

  @Test
  public void withoutWeChatLoginRejectsUninstallAndTheCheckIsFalse() {
    assertEquals("uninstall", login().code);
    RecordingPromise installed = new RecordingPromise();
    module().checkIsInstaledWX(installed);
    assertEquals(false, installed.value);
  }

  @Test
  public void loginSettlesFromWeChatsReplyThroughWXEntryActivity() throws Exception {
    installWeChat();
    RecordingPromise installed = new RecordingPromise();
    module().checkIsInstaledWX(installed);
    assertEquals(true, installed.value);

    RecordingPromise ok = login();
    // The SendAuth request is rebuilt from the started intent's extras to check that it asks for
    // the snsapi_userinfo scope.
    assertEquals("snsapi_userinfo", new SendAuth.Req(sentToWeChat()).scope);
    reply(BaseResp.ErrCode.ERR_OK, "auth-code");
    WritableMap result = (WritableMap) ok.value;
    assertEquals("auth-code", result.getString("code"));
    assertEquals(0, result.getInt("errCode"));
    assertEquals("iortho_rn_wechat", result.getString("state"));

    RecordingPromise cancelled = login();
    // Each new login uses a fresh promise. A cancelled reply must reject with USER_CANCEL, and a
    // denied one with AUTH_FAILED.
    reply(BaseResp.ErrCode.ERR_USER_CANCEL, null);
    assertEquals("USER_CANCEL", cancelled.code);

    RecordingPromise denied = login();
    reply(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
    assertEquals("AUTH_FAILED", denied.code);
  }

  /**
   * Waits for the promise because the thumbnail may be loaded off the main thread. It then
   * rebuilds the SendMessageToWX request from the started intent and checks the page fields shared
   * by every case.
   */
  private SendMessageToWX.Req share(String imageUrl, String scene) throws InterruptedException {
    RecordingPromise promise = new RecordingPromise();
    module().share("Title", "Text", imageUrl, "https://example.org/page", scene, promise);
    assertEquals(true, promise.await().value);
    SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
    assertEquals("Title", req.message.title);
    assertEquals("Text", req.message.description);
    assertEquals("https://example.org/page", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    return req;
  }

  private static byte[] png(int width, int height) {
    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Random noise = new Random(1);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        // Each pixel gets a seeded random opaque colour, since OR-ing 0xFF000000 forces alpha to
        // 255. The PNG then hardly compresses, and seed 1 keeps the bytes the same on every run.
        image.setPixel(x, y, 0xFF000000 | noise.nextInt());
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
    return bytes.toByteArray();
  }

  private static void assertThumbnail(byte[] thumb, int width) {
    // A thumbnail must be at most 32768 bytes, start with the JPEG start marker FF D8, and decode
    // to the given width.
    assertTrue(thumb.length <= 32 * 1024 && (thumb[0] & 0xFF) == 0xFF && (thumb[1] & 0xFF) == 0xD8);
    assertEquals(width, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
  }

  @Test
  public void shareSendsAWebPageWithAThumbnailFromAFileOrTheWeb() throws Exception {
    installWeChat();
    // An empty or null image URL gives no thumbnail. An unknown scene such as "somewhere" ends up
    // as WXSceneSession.
    assertNull(share("", "WXSceneTimeline").message.thumbData);
    assertEquals(SendMessageToWX.Req.WXSceneTimeline, share(null, "WXSceneTimeline").scene);

    File local = new File(app.getCacheDir(), "photo.png");
    try (FileOutputStream output = new FileOutputStream(local)) {
      output.write(png(600, 400));
    }
    SendMessageToWX.Req fromFile = share("file://" + local.getAbsolutePath(), "somewhere");
    assertEquals(SendMessageToWX.Req.WXSceneSession, fromFile.scene);
    // Both expected widths keep the image's aspect ratio with the long side at 150. The 600x400
    // file gives 150 wide (and 100 high), and the 300x600 download gives 75 wide (and 150 high).
    assertThumbnail(fromFile.message.thumbData, 150);

    try (MockWebServer server = new MockWebServer()) {
      // Responses are served in queue order, so the first share gets the PNG and the second gets a
      // 404. That second share must still succeed, just without a thumbnail.
      server.enqueue(new MockResponse().setBody(new Buffer().write(png(300, 600))));
      server.enqueue(new MockResponse().setResponseCode(404));
      server.start(InetAddress.getByName("127.0.0.1"), 0);
      assertThumbnail(share(server.url("/a.png").toString(), "WXSceneSession").message.thumbData, 75);
      assertNull(share(server.url("/gone.png").toString(), "WXSceneSession").message.thumbData);
    }
  }

  /** WeChat's SDK provider, which takes mini program launches as queries. */
  public static class WeChatProvider extends ContentProvider {
    /**
     * Static, so the test can read the last query's URI and selection args after the SDK has gone
     * through the content resolver.
     */
    static Uri uri;
    static String[] args;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      WeChatProvider.uri = uri;
      WeChatProvider.args = args;
      // A null cursor is enough here, because the test checks only what was asked for.
      return null;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Test
  public void miniProgramRequestReachesWeChat() throws Exception {
    installWeChat();
    // Registers the provider under the authority the SDK queries, so the mini program launch lands
    // in WeChatProvider.query.
    Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    RecordingPromise promise = new RecordingPromise();
    module().launchMiniProgram("gh_123", 2, "pages/index", promise);
    assertEquals(true, promise.value);
    assertEquals("/launchWXMiniprogram", WeChatProvider.uri.getPath());
    // The first four selection args must be the app id, the id gh_123, the path, and the number 2
    // as text. Any args after those are not checked.
    assertEquals(List.of(NativeWechatModule.APP_ID, "gh_123", "pages/index", "2"),
        Arrays.asList(WeChatProvider.args).subList(0, 4));
  }

  @Test
  public void refreshBroadcastRegistersTheAppAgain() throws Exception {
    installWeChat();
    module();
    int registered = registrations();
    app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    // Idling the main looper lets the refresh receiver run before the register broadcasts are
    // counted again.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(registered + 1, registrations());
  }

  private int registrations() {
    int count = 0;
    // Counts every register broadcast sent so far, including those sent before the refresh, so
    // callers compare against a baseline.
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if ("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(intent.getAction())) {
        count++;
      }
    }
    return count;
  }
}
