/* Stand-in for React Native's Promise, which can't run on the JVM: how a native method answers JavaScript. */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  /**
   * The only reject overload here; React Native's Promise also takes throwables and user info.
   */
  fun reject(code: String, message: String?)
}
