/*
 * Stand-in for React Native's PromiseImpl, which can't run on the JVM: records how the promise
 * settled, for the JavaScript side to read.
 */
package com.facebook.react.bridge

class PromiseImpl : Promise {
  var isSettled: Boolean = false
    private set

  var value: Any? = null
    private set

  /** Null while the promise is resolved or pending. */
  var rejectCode: String? = null
    private set

  var rejectMessage: String? = null
    private set

  /**
   * Later calls overwrite earlier results here, while React Native's PromiseImpl ignores calls
   * after the first.
   */
  override fun resolve(value: Any?) {
    isSettled = true
    this.value = value
  }

  override fun reject(code: String, message: String?) {
    isSettled = true
    rejectCode = code
    rejectMessage = message
  }

  override fun toString(): String =
      when {
        !isSettled -> "pending"
        rejectCode != null -> "rejected $rejectCode: $rejectMessage"
        else -> "resolved with $value"
      }
}
