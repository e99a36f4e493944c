/*
 * Abstract React Native module contract named "NativeWechatModule" for login, sharing, launching a
 * mini program and checking whether the app is installed. Every call reports back through a
 * Promise; a subclass supplies the bodies and getName returns NAME.
 */
package com.talmevio.iorthoapp;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * NativeWechatModuleSpec 基类，App 实现该 spec。
 */
public abstract class NativeWechatModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeWechatModule";

  public NativeWechatModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

@ReactMethod
  public abstract void login(Promise promise);

  @ReactMethod
  public abstract void share(String title, String description, String imageUrl, String url, String scene, Promise promise);

  /**
   * miniProgramType arrives as a double because JavaScript numbers cross the bridge that way, and
   * path may be null, so implementations must handle both.
   */
  @ReactMethod
  public abstract void launchMiniProgram(String username, double miniProgramType, @Nullable String path, Promise promise);

  @ReactMethod
  public abstract void checkIsInstaledWX(Promise promise);


}
