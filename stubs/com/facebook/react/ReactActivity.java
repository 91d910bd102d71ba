/*
 * Stand-in for React Native's ReactActivity, which can't run on the JVM. Written from this
 * project's callers: it makes its delegate when created, and the delegate starts the host.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Extends plain Activity and forwards only onCreate, unlike React Native's, which extends
 * AppCompatActivity and forwards the whole lifecycle.
 */
public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate delegate;

  protected ReactActivity() {
    delegate = createReactActivityDelegate();
  }

  /** The name that the JavaScript side registers its root component under. */
  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate();
  }
}
