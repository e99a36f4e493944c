/*
 * Notification taps on MainActivity, the GeTuiEventEmitter queue, initGetui, the push
 * service's callbacks, and the back button. Events are read where the React Native stand-in
 * delivers them: the log under RCTDeviceEventEmitter.
 */
package com.talmevio.opmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.igexin.sdk.message.GTNotificationMessage;
import com.talmevio.opmapp.push.PushIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Covers notification taps, the emitter's listener queue, initGetui, the push service callbacks
 * and the back button. All event checks read the RCTDeviceEventEmitter log.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
  /**
   * Looked up again before each test by freshEmitter.
   */
  private NativeGeTuiEventEmitterModule emitter;

  /** The events that reached JavaScript, each as "name {title=…, …}". */
  static List<String> emitted() {
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RCTDeviceEventEmitter")) {
      // Rewrites "emit [Name, {...}]" into "Name {...}". Log lines in any other shape are kept as
      // they are.
      events.add(item.msg.replaceFirst("^emit \\[(\\w+), (.*)\\]$", "$1 $2"));
    }
    return events;
  }

  /** JavaScript starts with nothing listening; events left queued by earlier tests are drained. */
  @Before
  public void freshEmitter() {
    emitter = (NativeGeTuiEventEmitterModule) AppStartTest.reactContext().getNativeModule("GeTuiEventEmitter");
    // The steps must run in this order. Dropping to zero listeners and then adding four delivers
    // anything queued by earlier tests. Removing four returns to no listeners, and resetting the
    // log discards those delivered events.
    emitter.removeListeners(0);
    listen(4);
    emitter.removeListeners(4);
    ShadowLog.reset();
  }

  /**
   * Registers one listener per iteration. Every test counts listeners with the same event name.
   */
  private void listen(int listeners) {
    for (int i = 0; i < listeners; i++) {
      emitter.addListener("GeTuiPushMessageClick");
    }
  }

  /**
   * The extras are read as key, value pairs. An odd count throws at extras[i + 1].
   */
  private static Intent tap(String... extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    return intent;
  }

  @Test
  public void coldTapWithPayloadReachesJavaScriptAtTheFourthListener() {
    // A cold start with a JSON payload. Only title, content and url are sent on, so "x" is
    // dropped, and the event is the launch click.
    Robolectric.buildActivity(MainActivity.class,
        tap("payload", "{\"title\":\"T\",\"content\":\"C\",\"url\":\"https://u\",\"x\":1}")).setup();
    // Three listeners are not enough. The event stays queued until the fourth listener arrives.
    listen(3);
    assertEquals(List.of(), emitted());
    listen(1);
    assertEquals(List.of("GeTuiLaunchMessageClick {title=T, content=C, url=https://u}"), emitted());
  }

  @Test
  public void warmTapWithSeparateExtrasIsAClickAndBlankOrBadTapsSendNothing() {
    // Started with no extras, then given four listeners, so the later taps are delivered at once.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap()).setup();
    listen(4);
    // Only this tap emits, with the missing content and url sent as empty strings. The blank tap
    // sends nothing, as do the empty payload "{}", whose separate title T2 is not used, and the
    // payload that is not JSON.
    controller.newIntent(tap("title", "T"));
    controller.newIntent(tap("title", "  ", "content", ""));
    controller.newIntent(tap("payload", "{}", "title", "T2"));
    controller.newIntent(tap("payload", "not json"));
    assertEquals(List.of("GeTuiPushMessageClick {title=T, content=, url=}"), emitted());
    // The second entry logged under GetuiNotification must be a warning.
    assertEquals(Log.WARN, ShadowLog.getLogsForTag("GetuiNotification").get(1).type);
    assertFalse(controller.get().isFinishing());
  }

  @Test
  public void emitterQueuesInOrderUntilTheFourthListenerAndAgainAfterRemoval() {
    // A and B are queued and delivered in order at the fourth listener. C goes straight out, while
    // D is queued again after the listeners are removed and so never appears.
    NativeGeTuiEventEmitterModule.sendEvent("A", Arguments.createMap());
    NativeGeTuiEventEmitterModule.sendEvent("B", Arguments.createMap());
    listen(3);
    assertEquals(List.of(), emitted());
    listen(1);
    NativeGeTuiEventEmitterModule.sendEvent("C", Arguments.createMap());
    emitter.removeListeners(4);
    NativeGeTuiEventEmitterModule.sendEvent("D", Arguments.createMap());
    assertEquals(List.of("A {}", "B {}", "C {}"), emitted());
  }

  @Test
  public void initGetuiResolvesNull() {
    RecordingPromise promise = new RecordingPromise();
    ((NativeGetuiModule) AppStartTest.reactContext().getNativeModule("NativeGetuiModule")).initGetui(promise);
    // A count of zero means the promise settled before initGetui returned. A null code and null
    // value mean it resolved with null rather than rejecting.
    assertEquals(0, promise.settled.getCount());
    assertEquals(null, promise.code);
    assertEquals(null, promise.value);
  }

  @Test
  public void pushServiceSendsClientIdArrivalAndClickButNothingForABadPayload() {
    listen(4);
    // The service is created by Robolectric and passed in as its own Context.
    PushIntentService service = Robolectric.buildService(PushIntentService.class).create().get();
    service.onReceiveClientId(service, "cid-1");
    // The client id, the arrival (with "extra" dropped) and the click each emit one event. The
    // broken JSON and the null payload emit nothing.
    service.onNotificationMessageArrived(service, message("{\"title\":\"T\",\"extra\":\"x\"}"));
    service.onNotificationMessageClicked(service, message("{\"url\":\"https://u\"}"));
    service.onNotificationMessageArrived(service, message("{broken"));
    service.onNotificationMessageClicked(service, message(null));
    assertEquals(List.of(
        "GeTuiClientIdRegistered {clientId=cid-1}",
        "GeTuiPushMessageReceived {title=T, content=, url=}",
        "GeTuiPushMessageClick {title=, content=, url=https://u}"), emitted());
  }

  /**
   * Builds a message with only its payload set.
   */
  private static GTNotificationMessage message(String payload) {
    GTNotificationMessage message = new GTNotificationMessage();
    message.setPayload(payload);
    return message;
  }

  @Test
  public void backMovesTheTaskBackOnAndroid11AndFinishesOnLaterVersions() {
    int sdk = Build.VERSION.SDK_INT;
    MainActivity old = Robolectric.buildActivity(MainActivity.class, tap()).setup().get();
    // SDK_INT is forced to R only around onBackPressed and restored in finally, so later tests see
    // the runner's real level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
    try {
      old.onBackPressed();
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    // On R, back moves the task to the background and leaves the activity running.
    assertFalse(old.isFinishing());
    assertTrue(shadowOf(old).isTaskMovedToBack());

    // At the runner's own SDK level, which this test expects to be above R, back finishes the
    // activity.
    MainActivity current = Robolectric.buildActivity(MainActivity.class, tap()).setup().get();
    current.onBackPressed();
    assertTrue(current.isFinishing());
  }
}
