/*
 * Abstract React Native module contract that exposes one promise-based method, initGetui, to
 * JavaScript under "NativeGetuiModule". A concrete subclass supplies the body, and getName returns
 * the shared NAME constant so registration and lookup agree.
 */
package com.talmevio.iorthoapp;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * NativeGetuiModuleSpec 基类，App 实现该 spec。
 */
public abstract class NativeGetuiModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Packages compare requested module names against this constant, so changing it renames the
   * module for JavaScript.
   */
  public static final String NAME = "NativeGetuiModule";

  public NativeGetuiModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void initGetui(Promise promise);
}
