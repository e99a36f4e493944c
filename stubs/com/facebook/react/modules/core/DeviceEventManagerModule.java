/*
 * Stand-in for React Native's DeviceEventManagerModule, for its JavaScript event emitter
 * interface.
 */
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {
  }

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
