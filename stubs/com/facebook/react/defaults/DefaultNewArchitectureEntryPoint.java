/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: it keeps the release level and
 * reports Fabric as enabled, as a new-architecture build does.
 */
package com.facebook.react.defaults;

import com.facebook.react.common.ReleaseLevel;

public final class DefaultNewArchitectureEntryPoint {
  public static final DefaultNewArchitectureEntryPoint INSTANCE = new DefaultNewArchitectureEntryPoint();

  private ReleaseLevel releaseLevel = ReleaseLevel.STABLE;

  private DefaultNewArchitectureEntryPoint() {
  }

  public ReleaseLevel getReleaseLevel() {
    return releaseLevel;
  }

  public void setReleaseLevel(ReleaseLevel releaseLevel) {
    this.releaseLevel = releaseLevel;
  }

  public static boolean getFabricEnabled() {
    return true;
  }
}
