/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint, which can't run on the JVM: holds
 * the fabric flag that loading React Native turns on.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  var fabricEnabled: Boolean = false
    private set

  fun load() {
    fabricEnabled = true
  }
}
