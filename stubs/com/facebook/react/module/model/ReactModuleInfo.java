/*
 * Stand-in for React Native's ReactModuleInfo: what a package says of one of its modules. The
 * stand-in host finds modules by the keys of a package's module info map, so nothing here is read.
 */
package com.facebook.react.module.model;

public class ReactModuleInfo {
  public ReactModuleInfo(String name, String className, boolean canOverrideExistingModule,
      boolean needsEagerInit, boolean isCxxModule, boolean isTurboModule) {
  }
}
