/*
 * Stand-in for React Native's ReactActivityDelegate, which can't run on the JVM: it starts the
 * application's ReactHost for the activity's main component.
 */
package com.facebook.react;

import androidx.annotation.Nullable;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final @Nullable String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected boolean isFabricEnabled() {
    return false;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  /**
   * Only starts the host; React Native's delegate also builds the root view and renders the
   * component into the activity.
   */
  protected void onCreate() {
    if (mainComponentName != null) {
      getReactHost().start(mainComponentName, isFabricEnabled());
    }
  }
}
