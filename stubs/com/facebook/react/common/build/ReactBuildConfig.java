/*
 * Stand-in for React Native's build flags: a release build.
 */
package com.facebook.react.common.build;

public final class ReactBuildConfig {
  public static final boolean DEBUG = false;

  private ReactBuildConfig() {
  }
}
