/*
 * Stand-in for React Native's release levels.
 */
package com.facebook.react.common;

public enum ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE
}
