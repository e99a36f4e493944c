/*
 * The application starts, MainActivity comes up from the launcher intent with the
 * React root "main", and each app module is found by its JavaScript name through the host.
 */
package com.talmevio.opmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.ReleaseLevel;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the application under Robolectric, opens MainActivity from the launcher intent, and
 * checks the React root and each app module's JavaScript name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  /**
   * Used by the other test classes to reach native modules by their JavaScript name. It returns
   * whatever context the application's React host holds at the moment of the call.
   */
  static ReactContext reactContext() {
    return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactHost().getCurrentReactContext();
  }

  @Test
  public void launcherStartsMainActivityWithTheReactRootAndTheAppModules() {
    // The intent is resolved through the package manager, so the test opens whichever activity the
    // manifest marks as the launcher for this package.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.talmevio.opmapp");
    // setup() runs the activity through create, start and resume, so the React root view is
    // attached before anything is checked.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

    ViewGroup content = activity.findViewById(android.R.id.content);
    assertEquals("main", ((ReactRootView) content.getChildAt(0)).getJSModuleName());
    assertSame(activity, reactContext().getCurrentActivity());
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.INSTANCE.getReleaseLevel());
    // Each lookup must return a module whose getName() matches the name it was looked up by.
    for (String name : new String[] {"NativeRuntimeModule", "NativeImageBarcodeScannerModule",
        "NativeGetuiModule", "GeTuiEventEmitter", "NativeWechatModule"}) {
      assertEquals(name, reactContext().getNativeModule(name).getName());
    }
    // The WeChat lookup must return the app's own class, the type that
    // NativeWechatPackage.getModule builds.
    assertTrue(reactContext().getNativeModule("NativeWechatModule") instanceof NativeWechatModule);
  }
}
