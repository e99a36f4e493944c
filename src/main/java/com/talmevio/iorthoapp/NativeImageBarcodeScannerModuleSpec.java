/*
 * Abstract React Native module contract registered as "NativeImageBarcodeScannerModule". It
 * declares scanImage, which takes an image path and settles a promise; subclasses provide the
 * scanning, and getName returns NAME.
 */
package com.talmevio.iorthoapp;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * NativeImageBarcodeScannerModuleSpec 基类，App 实现该 spec。
 */
public abstract class NativeImageBarcodeScannerModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * NativeImageBarcodeScannerPackage matches requested module names against this value and also
   * uses it as the module info key.
   */
  public static final String NAME = "NativeImageBarcodeScannerModule";

  public NativeImageBarcodeScannerModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void scanImage(String imagePath, Promise promise);
}
