/*
 * Abstract React Native module contract named "NativeRuntimeModule" with three promise-based
 * methods, isInDroi, openFile and exitApp. A subclass must implement each one and settle it
 * through its Promise argument, while getName returns NAME so JavaScript lookup matches.
 */
package com.talmevio.iorthoapp;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * NativeRuntimeModuleSpec 基类，App 实现该 spec。
 */
public abstract class NativeRuntimeModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeRuntimeModule";

  public NativeRuntimeModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

 /**
  * Each method here returns void, so results reach JavaScript only through the promise.
  */
 @ReactMethod
  public abstract void isInDroi(Promise promise);

  @ReactMethod
  public abstract void openFile(String path, Promise promise);

  @ReactMethod
  public abstract void exitApp(Promise promise);


}
