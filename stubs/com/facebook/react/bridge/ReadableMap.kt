/* Stand-in for React Native's ReadableMap, which can't run on the JVM: a JavaScript object's keys. */
package com.facebook.react.bridge

interface ReadableMap {
  /** Null when the key is missing. */
  fun getString(name: String): String?

  fun getDouble(name: String): Double
}
