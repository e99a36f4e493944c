/*
 * Stand-in for React Native's root view: the view that shows the JavaScript component with the
 * given name. Here it is an empty frame that remembers that name.
 */
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private final String jsModuleName;

  public ReactRootView(Context context, String jsModuleName) {
    super(context);
    this.jsModuleName = jsModuleName;
  }

  public String getJSModuleName() {
    return jsModuleName;
  }
}
