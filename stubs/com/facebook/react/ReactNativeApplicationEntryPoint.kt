/*
 * Stand-in for React Native's ReactNativeApplicationEntryPoint, which can't run on the JVM. There
 * are no native libraries to load here; loading turns on the new architecture, as React Native's
 * own entry point does.
 */
package com.facebook.react

import android.content.Context

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
