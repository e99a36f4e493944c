/*
 * Registers the runtime module (environment check, file opening, exit) with React Native.
 * getModule builds a module only when asked for NativeRuntimeModuleSpec.NAME, and the info
 * provider describes that single module so the runtime knows its name and whether to load it as a
 * TurboModule.
 */
package com.talmevio.opmapp;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.talmevio.iorthoapp.NativeRuntimeModuleSpec;

import java.util.HashMap;
import java.util.Map;

public class NativeRuntimePackage extends BaseReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals(NativeRuntimeModuleSpec.NAME)) {
      return new NativeRuntimeModule(reactContext);
    }
    return null;
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      moduleInfos.put(
          NativeRuntimeModuleSpec.NAME,
          new ReactModuleInfo(
              NativeRuntimeModuleSpec.NAME,
              NativeRuntimeModuleSpec.NAME,
              false, // canOverrideExistingModule
              false, // needsEagerInit
              false, // isCxxModule
              BuildConfig.IS_NEW_ARCHITECTURE_ENABLED // isTurboModule
          ));
      return moduleInfos;
    };
  }
}
