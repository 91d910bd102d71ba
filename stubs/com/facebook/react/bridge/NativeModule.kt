/* Stand-in for React Native's NativeModule, which can't run on the JVM. */
package com.facebook.react.bridge

interface NativeModule {
  /** The name that the JavaScript side finds the module under. */
  fun getName(): String
}
