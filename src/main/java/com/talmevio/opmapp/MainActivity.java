/*
 * Hosts the React Native root component "main" and forwards push-notification taps to JavaScript.
 * A cold start (onCreate) and a tap reaching the running activity (onNewIntent) both pass the
 * intent extras through parseNotificationPayload. That method reads either a JSON "payload" string
 * or separate title, content and url extras, and the result is emitted as a launch or click event
 * through NativeGeTuiEventEmitterModule, which queues it while JavaScript is not listening. On
 * Android 11 and lower, back on the root activity sends the task to the background instead of
 * finishing it.
 */
package com.talmevio.opmapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

import expo.modules.ReactActivityDelegateWrapper;
import expo.modules.splashscreen.SplashScreenManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ReactActivity {
  private static final String TAG = "GetuiNotification";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The splash screen is registered before super.onCreate runs.
    SplashScreenManager.INSTANCE.registerOnActivity(this);
    // Passing null discards savedInstanceState, so the superclass restores no saved state after
    // the activity is recreated.
    super.onCreate(null);
    // true marks the intent that launched the activity, so a tap that started the app is reported
    // as EVENT_LAUNCH_MESSAGE_CLICK.
    handleNotificationClick(getIntent(), true);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent returning the newest intent rather than the one that first created the
    // activity.
    setIntent(intent);
    handleNotificationClick(intent, false);
  }

  private void handleNotificationClick(Intent intent, boolean isLaunchNotification) {
    // Intents without extras, such as an ordinary launcher start, produce no event.
    if (intent == null || intent.getExtras() == null) {
      return;
    }

    try {
      WritableMap messageData = parseNotificationPayload(intent.getExtras());
      // null means no field had visible text, so nothing is sent.
      if (messageData != null) {
        String eventName = isLaunchNotification ? NativeGeTuiEventEmitterModule.EVENT_LAUNCH_MESSAGE_CLICK : NativeGeTuiEventEmitterModule.EVENT_PUSH_MESSAGE_CLICK;
        NativeGeTuiEventEmitterModule.sendEvent(eventName, messageData);
        Log.i(TAG, isLaunchNotification ? "已转发冷启动通知点击" : "已转发热启动通知点击");
      }
    } catch (JSONException e) {
      Log.w(TAG, "通知点击参数不是有效 JSON");
    }
  }

  /**
   * A non-blank "payload" extra always wins over the individual extras, even when its fields are
   * empty; for example payload "{}" yields three empty strings and returns null without ever
   * reading the title extra.
   */
  private WritableMap parseNotificationPayload(Bundle extras) throws JSONException {
    String payload = getString(extras, "payload");
    if (payload != null && !payload.trim().isEmpty()) {
      JSONObject payloadJson = new JSONObject(payload);
      // optString with a "" default turns missing keys into empty strings, never null.
      String title = payloadJson.optString("title", "");
      String content = payloadJson.optString("content", "");
      String url = payloadJson.optString("url", "");

      if (!hasPayload(title, content, url)) {
        return null;
      }
      return createPayloadMap(title, content, url);
    }

    // Fallback when there is no usable payload string: each key is read directly from the extras.
    String title = getString(extras, "title");
    String content = getString(extras, "content");
    String url = getString(extras, "url");

    if (!hasPayload(title, content, url)) {
      return null;
    }

    // Missing extras become "" so JavaScript always receives all three keys as strings.
    return createPayloadMap(title == null ? "" : title, content == null ? "" : content, url == null ? "" : url);
  }

  private WritableMap createPayloadMap(String title, String content, String url) {
    WritableMap messageData = Arguments.createMap();
    messageData.putString("title", title);
    messageData.putString("content", content);
    messageData.putString("url", url);
    return messageData;
  }

  /**
   * True when at least one value has non-whitespace text; null and "   " both count as empty.
   */
  private boolean hasPayload(String title, String content, String url) {
    return (title != null && !title.trim().isEmpty())
        || (content != null && !content.trim().isEmpty())
        || (url != null && !url.trim().isEmpty());
  }

  private String getString(Bundle extras, String key) {
    // Non-string extras, such as an int stored under "url", are treated as absent rather than
    // converted.
    Object value = extras.get(key);
    return value instanceof String ? (String) value : null;
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component. e.g. "main"
   */
  @Override
  protected String getMainComponentName() {
    return "main";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. Here we use a util class {@link
   * DefaultReactActivityDelegate} which allows you to easily enable Fabric and Concurrent React
   * (aka React 18) with two boolean flags.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The Expo wrapper surrounds the default delegate, and the new-architecture flag comes from
    // BuildConfig.
    return new ReactActivityDelegateWrapper(
          this,
          BuildConfig.IS_NEW_ARCHITECTURE_ENABLED,
          new DefaultReactActivityDelegate(
            this,
            this.getMainComponentName(),
            // If you opted-in for the New Architecture, we enable the Fabric Renderer.
            DefaultNewArchitectureEntryPoint.getFabricEnabled()));
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // On Android 11 (R) and lower, back on the task root puts the whole task in the background, so
    // the activity and its JavaScript state stay alive.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed();
      }
      // Returning here stops the default handler from also running after the task was moved back.
      return;
    }

    // Use the default back button implementation on Android S
    // because it's doing more than {@link Activity#moveTaskToBack} in fact.
    super.invokeDefaultOnBackPressed();
  }
}
