/*
 * Registers the WeChat module (login, share, mini program, installed check) with React Native.
 * getModule builds a module only when asked for NativeWechatModuleSpec.NAME, and the info provider
 * describes that single module so the runtime knows its name and whether to load it as a
 * TurboModule.
 */
package com.talmevio.opmapp;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.talmevio.iorthoapp.NativeWechatModuleSpec;

import java.util.HashMap;
import java.util.Map;

public class NativeWechatPackage extends BaseReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals(NativeWechatModuleSpec.NAME)) {
      return new NativeWechatModule(reactContext);
    }
    return null;
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      moduleInfos.put(
          NativeWechatModuleSpec.NAME,
          new ReactModuleInfo(
              NativeWechatModuleSpec.NAME,
              NativeWechatModuleSpec.NAME,
              false, // canOverrideExistingModule
              false, // needsEagerInit
              false, // isCxxModule
              BuildConfig.IS_NEW_ARCHITECTURE_ENABLED // isTurboModule
          ));
      return moduleInfos;
    };
  }
}
