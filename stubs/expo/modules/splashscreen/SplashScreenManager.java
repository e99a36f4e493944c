/*
 * Stand-in for expo-splash-screen's SplashScreenManager: there is no splash art on the JVM host,
 * so registering is only logged.
 */
package expo.modules.splashscreen;

import android.app.Activity;
import android.util.Log;

public final class SplashScreenManager {
  public static final SplashScreenManager INSTANCE = new SplashScreenManager();

  private SplashScreenManager() {
  }

  public void registerOnActivity(Activity activity) {
    Log.i("SplashScreen", "registerOnActivity " + activity.getLocalClassName());
  }
}
