/*
 * Application entry point that builds the React host and starts React Native. getPackages combines
 * the autolinked packages with the app's own native packages, and getReactHost hands them to
 * Expo's host factory. onCreate sets the release level, loads React Native and notifies Expo
 * lifecycle listeners, with Sentry start-up timing around all of it.
 */
package com.talmevio.opmapp;

import android.app.Application;
import android.content.res.Configuration;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.ReactPackage;
import com.facebook.react.common.ReleaseLevel;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

import expo.modules.ApplicationLifecycleDispatcher;
import expo.modules.ExpoReactHostFactory;

import io.sentry.android.core.performance.AppStartMetrics;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private List<ReactPackage> getPackages() {
    @SuppressWarnings("UnnecessaryLocalVariable")
    List<ReactPackage> packages = new PackageList(this).getPackages();
    // Hand-written packages are appended after the autolinked list because they are not picked up
    // automatically.
    packages.add(new NativeRuntimePackage());
    packages.add(new NativeImageBarcodeScannerPackage());
    packages.add(new NativeGetuiPackage());
    packages.add(new NativeGeTuiEventEmitterPackage());
    packages.add(new NativeWechatPackage());
    return packages;
  }

  @Override
  public ReactHost getReactHost() {
    return ExpoReactHostFactory.getDefaultReactHost(this, getPackages(), ".expo/.virtual-metro-entry", "index.android.bundle", null, null,
        ReactBuildConfig.DEBUG, null);
  }

  @Override
  public void onCreate() {
    // Called before super.onCreate and paired with onApplicationPostCreate at the end, so the
    // measured span covers the whole application start-up.
    AppStartMetrics.onApplicationCreate(this);
    super.onCreate();

    try {
      // "stable" upper-cases to STABLE; an unrecognised level string makes valueOf throw
      // IllegalArgumentException, and STABLE is used instead.
      DefaultNewArchitectureEntryPoint.INSTANCE.setReleaseLevel(ReleaseLevel.valueOf(BuildConfig.REACT_NATIVE_RELEASE_LEVEL.toUpperCase()));
    } catch (IllegalArgumentException e) {
      DefaultNewArchitectureEntryPoint.INSTANCE.setReleaseLevel(ReleaseLevel.STABLE);
    }


    ReactNativeApplicationEntryPoint.loadReactNative(this);

    ApplicationLifecycleDispatcher.onApplicationCreate(this);
    AppStartMetrics.onApplicationPostCreate(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig);
  }
}
