/*
 * Stand-in for autolinking's generated PackageList: this project has no autolinked native
 * package, so the list starts empty and the application appends its own packages.
 */
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
  public PackageList(Application application) {
  }

  public List<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
