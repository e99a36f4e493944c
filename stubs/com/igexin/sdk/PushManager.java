/*
 * Stand-in for the GeTui push SDK's PushManager (no registry serves the SDK, and its push server
 * cannot be reached): starting the SDK is only logged.
 */
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
  private static final PushManager INSTANCE = new PushManager();

  public static PushManager getInstance() {
    return INSTANCE;
  }

  public void preInit(Context context) {
    Log.i("PushManager", "preInit " + context.getPackageName());
  }

  public void initialize(Context context) {
    Log.i("PushManager", "initialize " + context.getPackageName());
  }
}
