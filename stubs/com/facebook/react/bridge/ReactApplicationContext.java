/*
 * Stand-in for React Native's ReactApplicationContext: the React context over the application.
 */
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.ReactPackage;

import java.util.List;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context application, List<ReactPackage> packages) {
    super(application, packages);
  }
}
