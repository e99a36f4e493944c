/*
 * Stand-in for React Native's ReactPackage (react-android needs Android-native libraries that the
 * JVM host cannot load): a package builds the native module that has the given name, or null.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public interface ReactPackage {
  NativeModule getModule(String name, ReactApplicationContext reactContext);
}
