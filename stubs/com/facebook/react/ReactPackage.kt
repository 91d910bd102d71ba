/*
 * Stand-in for React Native's ReactPackage, which can't run on the JVM: hands the host its native
 * modules.
 */
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
