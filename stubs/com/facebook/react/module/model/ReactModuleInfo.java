/*
 * Stand-in for React Native's ReactModuleInfo: what a package says of one of its modules.
 */
package com.facebook.react.module.model;

public class ReactModuleInfo {
  private final String name;
  private final boolean isTurboModule;

  public ReactModuleInfo(String name, String className, boolean canOverrideExistingModule,
      boolean needsEagerInit, boolean isCxxModule, boolean isTurboModule) {
    this.name = name;
    this.isTurboModule = isTurboModule;
  }

  public String name() {
    return name;
  }

  public boolean isTurboModule() {
    return isTurboModule;
  }
}
