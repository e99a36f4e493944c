/*
 * Stand-in for React Native's Arguments: makes the maps and arrays handed to JavaScript.
 */
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {
  }

  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }
}
