/* Stand-in for React Native's WritableMap, which can't run on the JVM. */
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putDouble(key: String, value: Double)
}
