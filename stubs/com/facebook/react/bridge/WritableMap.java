/*
 * Stand-in for React Native's WritableMap: a map for JavaScript, kept in insertion order and
 * readable back.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  public void putMap(String key, WritableMap value) {
    values.put(key, value);
  }

  public void putArray(String key, WritableArray value) {
    values.put(key, value);
  }

  public String getString(String key) {
    return (String) values.get(key);
  }

  /**
   * A missing key throws NullPointerException in this stub, where React Native's maps throw
   * NoSuchKeyException.
   */
  public int getInt(String key) {
    return ((Number) values.get(key)).intValue();
  }

  public double getDouble(String key) {
    return ((Number) values.get(key)).doubleValue();
  }

  public WritableMap getMap(String key) {
    return (WritableMap) values.get(key);
  }

  public WritableArray getArray(String key) {
    return (WritableArray) values.get(key);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
