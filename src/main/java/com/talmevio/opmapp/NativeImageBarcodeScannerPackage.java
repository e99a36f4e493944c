/*
 * Registers the image barcode scanner module with React Native. getModule builds a module only
 * when asked for NativeImageBarcodeScannerModuleSpec.NAME, and the info provider describes that
 * single module so the runtime knows its name and whether to load it as a TurboModule.
 */
package com.talmevio.opmapp;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.talmevio.iorthoapp.NativeImageBarcodeScannerModuleSpec;

import java.util.HashMap;
import java.util.Map;

public class NativeImageBarcodeScannerPackage extends BaseReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals(NativeImageBarcodeScannerModuleSpec.NAME)) {
        return new NativeImageBarcodeScannerModule(reactContext);
    }
    // Any other name returns null, meaning this package does not provide it.
    return null;
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      // Follows the build flag, so the module is a TurboModule only in new-architecture builds.
      boolean isTurboModule = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        // The map key, the module name and the class name all use NAME, the same value getModule
        // checks.
        moduleInfos.put(
          NativeImageBarcodeScannerModuleSpec.NAME,
          new ReactModuleInfo(
            NativeImageBarcodeScannerModuleSpec.NAME,
            NativeImageBarcodeScannerModuleSpec.NAME,
            false, // canOverrideExistingModule
            false, // needsEagerInit
            false, // isCxxModule
            isTurboModule // isTurboModule
        ));
      
      return moduleInfos;
    };
  }
}
