/*
 * Registers the GeTui event emitter, which is not a TurboModule, with React Native. getModule
 * builds a module only when asked for NativeGeTuiEventEmitterModule.NAME, and the info provider
 * describes that single module so the runtime knows its name and whether to load it as a
 * TurboModule.
 */
package com.talmevio.opmapp;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class NativeGeTuiEventEmitterPackage extends BaseReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals(NativeGeTuiEventEmitterModule.NAME)) {
      return new NativeGeTuiEventEmitterModule(reactContext);
    }
    return null;
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      moduleInfos.put(
          NativeGeTuiEventEmitterModule.NAME,
          new ReactModuleInfo(
              NativeGeTuiEventEmitterModule.NAME,
              NativeGeTuiEventEmitterModule.NAME,
              false, // canOverrideExistingModule
              false, // needsEagerInit
              false, // isCxxModule
              false // isTurboModule
          ));
      return moduleInfos;
    };
  }
}
