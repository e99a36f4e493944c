/*
 * Stand-in for Expo's ExpoReactHostFactory (Expo's modules come only as sources over
 * react-android, which the JVM host cannot load). It gives one React host per application: later
 * calls get the same host, and a host made for another application is not reused.
 */
package expo.modules;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;

import java.util.List;

public final class ExpoReactHostFactory {
  private static ReactHost reactHost;

  private ExpoReactHostFactory() {
  }

  public static synchronized ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList,
      String jsMainModulePath, String jsBundleAssetPath, String jsBundleFilePath, Object jsRuntimeFactory,
      boolean useDevSupport, List<?> cxxReactPackageProviders) {
    Context application = context.getApplicationContext();
    if (reactHost == null || reactHost.getApplication() != application) {
      reactHost = new ReactHost(application, packageList);
    }
    return reactHost;
  }
}
