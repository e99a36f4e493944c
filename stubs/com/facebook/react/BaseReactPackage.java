/*
 * Stand-in for React Native's BaseReactPackage: a package that lists its modules through a
 * ReactModuleInfoProvider, so the host builds a module only when its name is asked for.
 */
package com.facebook.react;

import com.facebook.react.module.model.ReactModuleInfoProvider;

public abstract class BaseReactPackage implements ReactPackage {
  public abstract ReactModuleInfoProvider getReactModuleInfoProvider();
}
