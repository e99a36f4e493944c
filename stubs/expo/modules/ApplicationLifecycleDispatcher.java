/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher: this app registers no Expo lifecycle
 * listeners, so the calls are only logged.
 */
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

public final class ApplicationLifecycleDispatcher {
  private ApplicationLifecycleDispatcher() {
  }

  public static void onApplicationCreate(Application application) {
    Log.i("Expo", "onApplicationCreate " + application.getPackageName());
  }

  public static void onConfigurationChanged(Application application, Configuration newConfig) {
    Log.i("Expo", "onConfigurationChanged " + newConfig);
  }
}
