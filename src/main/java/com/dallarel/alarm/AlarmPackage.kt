/*
 * Gives the React host exactly one native module: each createNativeModules call builds a new
 * AlarmModule on the context it is passed.
 */
package com.dallarel.alarm

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * MainApplication adds this package by hand, since autolinking does not see it. It hands the host
 * AlarmModule.
 */
class AlarmPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AlarmModule(reactContext))
}
