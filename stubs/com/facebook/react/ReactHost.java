/*
 * Stand-in for React Native's ReactHost. It holds one ReactApplicationContext over the application
 * and its packages, and is told by the activity delegate which activity is resumed, so that the
 * context's getCurrentActivity is that activity. The JavaScript engine is not part of it.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactHost {
  private final Context application;
  private final ReactApplicationContext reactContext;

  public ReactHost(Context application, List<ReactPackage> packages) {
    this.application = application;
    this.reactContext = new ReactApplicationContext(application, packages);
  }

  public Context getApplication() {
    return application;
  }

  public ReactContext getCurrentReactContext() {
    return reactContext;
  }

  public void onHostResume(Activity activity) {
    reactContext.setCurrentActivity(activity);
  }

  public void onHostPause(Activity activity) {
    if (reactContext.getCurrentActivity() == activity) {
      reactContext.setCurrentActivity(null);
    }
  }
}
