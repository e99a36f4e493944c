/*
 * Stand-in for React Native's WritableArray: an array for JavaScript, readable back.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableArray {
  private final List<Object> values = new ArrayList<>();

  public void pushMap(WritableMap value) {
    values.add(value);
  }

  public int size() {
    return values.size();
  }

  public WritableMap getMap(int index) {
    return (WritableMap) values.get(index);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
