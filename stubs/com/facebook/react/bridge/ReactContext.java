/*
 * Stand-in for React Native's ReactContext over the application. It builds each native module
 * the way React Native does, through the package whose module info lists the name, one instance
 * per name; it knows the resumed activity; and its JavaScript modules, whose engine is not here,
 * log each call under the interface's name (RCTDeviceEventEmitter for events).
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final List<ReactPackage> packages;
  private final Map<String, NativeModule> modules = new HashMap<>();
  private Activity currentActivity;

  public ReactContext(Context base, List<ReactPackage> packages) {
    super(base);
    this.packages = packages;
  }

  public synchronized NativeModule getNativeModule(String name) {
    NativeModule module = modules.get(name);
    for (int i = 0; module == null && i < packages.size(); i++) {
      ReactPackage reactPackage = packages.get(i);
      if (reactPackage instanceof BaseReactPackage
          && ((BaseReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) {
        module = reactPackage.getModule(name, (ReactApplicationContext) this);
      }
    }
    if (module != null) {
      modules.put(name, module);
    }
    return module;
  }

  public boolean hasActiveReactInstance() {
    return true;
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          Log.i(jsInterface.getSimpleName(), method.getName() + " " + Arrays.toString(args));
          return null;
        });
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void runOnUiQueueThread(Runnable runnable) {
    UiThreadUtil.runOnUiThread(runnable);
  }
}
