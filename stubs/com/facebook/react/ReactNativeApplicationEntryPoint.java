/*
 * Stand-in for React Native's entry point, which loads the native libraries: there are none on
 * the JVM host, so loading is only logged.
 */
package com.facebook.react;

import android.content.Context;
import android.util.Log;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {
  }

  public static void loadReactNative(Context context) {
    Log.i("ReactNative", "loadReactNative " + context.getPackageName());
  }
}
