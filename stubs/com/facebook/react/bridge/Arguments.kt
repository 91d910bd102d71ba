/* Stand-in for React Native's Arguments, which can't run on the JVM: makes the maps native code hands on. */
package com.facebook.react.bridge

object Arguments {
  /**
   * Returns a JavaOnlyMap; React Native's returns a WritableNativeMap.
   */
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
}
