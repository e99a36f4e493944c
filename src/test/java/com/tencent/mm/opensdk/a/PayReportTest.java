/*
 * The WeChat pay report, driven through g's public calls with PayReqs as the SDK passes them.
 * The reporter's HTTPS posts are caught by a URL stream handler, so nothing leaves the machine.
 */
package com.tencent.mm.opensdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayReportTest {
  /** The bodies of the reporter's posts. */
  static final BlockingQueue<String> POSTS = new LinkedBlockingQueue<>();
  /**
   * URL.setURLStreamHandlerFactory can be set only once per JVM, and a second call throws an
   * Error, so the flag keeps the setup from running twice.
   */
  private static boolean handlerSet;

  private final Context context = RuntimeEnvironment.getApplication();

  @BeforeClass
  public static void catchPosts() {
    if (!handlerSet) {
      handlerSet = true;
      // Returning null leaves the JDK's default handler for every protocol except https. Https
      // connections get the in-memory connection below, which opens no socket.
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new java.net.URLStreamHandler() {
        @Override
        protected java.net.URLConnection openConnection(URL url) {
          return new HttpURLConnection(url) {
            private final ByteArrayOutputStream body = new ByteArrayOutputStream();

            @Override
            public OutputStream getOutputStream() {
              return body;
            }

            @Override
            public int getResponseCode() {
              // A post is recorded only when its response code is read, after the body has been
              // written. The recorded entry is the host and the body, and the answer is 200.
              POSTS.add(url.getHost() + " " + body.toString());
              return 200;
            }

            @Override
            public InputStream getInputStream() {
              return new ByteArrayInputStream(new byte[0]);
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
              return false;
            }
          };
        }
      });
    }
    // Runs once per class and drops earlier leftovers. Within the class, each posted() call also
    // checks that nothing follows what it reads.
    POSTS.clear();
  }

  /** The next n events posted, in the order of their posts; no post may follow them. */
  private static List<JSONObject> posted(int n) throws Exception {
    // One post can carry a batch of several events, so posts are read until n events are gathered.
    // The JSON array is the URL-decoded text after "&events=", which is 8 characters long. If no
    // post comes within 5 seconds, poll returns null and startsWith throws.
    List<JSONObject> events = new ArrayList<>();
    while (events.size() < n) {
      String post = POSTS.poll(5, TimeUnit.SECONDS);
      assertTrue(post.startsWith("log.wechatpay.cn keyid=") && post.contains("&events="));
      JSONArray batch = new JSONArray(URLDecoder.decode(post.substring(post.indexOf("&events=") + 8), "UTF-8"));
      for (int i = 0; i < batch.length(); i++) {
        events.add(batch.getJSONObject(i));
      }
    }
    // A last batch holding more events than n fails here. Any post arriving within 300 ms
    // afterwards fails the null check.
    assertEquals(n, events.size());
    assertNull(POSTS.poll(300, TimeUnit.MILLISECONDS));
    return events;
  }

  /**
   * Gives each event as event/step/status, joined with spaces, for example pay_start/start/start,
   * so whole sequences compare as a single string.
   */
  private static String describe(List<JSONObject> events) {
    StringBuilder text = new StringBuilder();
    for (JSONObject event : events) {
      text.append(event.optString("event")).append('/').append(event.optString("step")).append('/')
          .append(event.optString("status")).append(' ');
    }
    return text.toString().trim();
  }

  private String launch(String prepayId) throws Exception {
    PayReq req = new PayReq();
    req.prepayId = prepayId;
    req.partnerId = "partner-1";
    // A PayReq with this prepay id and partner-1 must produce exactly one pay_start event carrying
    // the prepay id. Its session_id is returned so that later events can be matched against it.
    g.a(context, "wx-app", req);
    JSONObject start = posted(1).get(0);
    assertEquals("pay_start/start/start", describe(List.of(start)));
    assertEquals(prepayId, start.getString("prepay_id"));
    return start.getString("session_id");
  }

  @Test
  public void launchStepsWaitForTheLaunchToEndAndShareItsSession() throws Exception {
    String session = launch("prepay-ok");
    g.d("check");
    // No post is expected within 300 ms after the check step. The check event must appear only
    // among the three posted after the next two calls.
    assertNull(POSTS.poll(300, TimeUnit.MILLISECONDS));
    g.a(context);
    g.a("open", "extra");
    List<JSONObject> events = posted(3);
    // The two flushes post from two pool threads, so their batches may arrive in either order.
    assertEquals(List.of("pay_launch/check/info", "pay_launch/open/success", "pay_launch/start/start"),
        List.of(describe(events).split(" ")).stream().sorted().collect(java.util.stream.Collectors.toList()));
    // All three launch events, including the start event, must carry the session id returned by
    // launch.
    for (JSONObject event : events) {
      assertEquals(session, event.getString("session_id"));
    }
    assertEquals("launch", events.stream().filter(e -> "open".equals(e.optString("step"))).findFirst().get()
        .getString("duration_type"));

    // The response for prepay-ok is expected as pay_resp start and then resp_received. The second
    // event carries the launch's session, partner-1 and an e2e duration.
    g.a(context, "wx-app", "pay", "prepay-ok", BaseResp.ErrCode.ERR_OK, null);
    List<JSONObject> response = posted(2);
    assertEquals("pay_resp/start/start pay_resp/resp_received/success", describe(response));
    assertEquals(session, response.get(1).getString("session_id"));
    assertEquals("partner-1", response.get(1).getString("partner_id"));
    assertEquals("e2e", response.get(1).getString("duration_type"));
    assertTrue(response.get(1).getLong("duration_ms") >= 0);
  }

  @Test
  public void aFailedLaunchForgetsItsStoredLaunch() throws Exception {
    String session = launch("prepay-fail");
    g.a(context);
    // The five-argument open call gives the step fail with the reason no_wechat. The later
    // response for the same prepay id must get a new session and carry neither duration_ms nor
    // partner_id.
    g.a(context, "open", "extra", "no_wechat", "detail");
    List<JSONObject> events = posted(2);
    assertEquals("pay_launch/start/start pay_launch/open/fail", describe(events));
    assertEquals("no_wechat", events.get(1).getString("reason"));

    g.a(context, "wx-app", "pay", "prepay-fail", BaseResp.ErrCode.ERR_OK, null);
    JSONObject result = posted(2).get(1);
    assertNotEquals(session, result.getString("session_id"));
    assertFalse(result.has("duration_ms") || result.has("partner_id"));
  }

  @Test
  public void responseCodesGiveSuccessCancelOrFailAndLongErrorsAreCut() throws Exception {
    // ERR_USER_CANCEL must map to result cancel with reason user_cancel, and ERR_COMM to fail with
    // reason resp_fail.
    g.a(context, "wx-app", "pay", "prepay-x", BaseResp.ErrCode.ERR_USER_CANCEL, null);
    JSONObject cancel = posted(2).get(1);
    assertEquals("cancel", cancel.getString("result"));
    assertEquals("user_cancel", cancel.getString("reason"));

    g.a(context, "wx-app", "pay", "prepay-y", BaseResp.ErrCode.ERR_COMM, "e".repeat(200));
    JSONObject fail = posted(2).get(1);
    assertEquals("fail", fail.getString("result"));
    assertEquals("resp_fail", fail.getString("reason"));
    // The 200-character error string must arrive in ext.err_str cut to 128 characters.
    assertEquals(128, fail.getJSONObject("ext").getString("err_str").length());
  }
}
