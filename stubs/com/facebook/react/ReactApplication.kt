/*
 * Stand-in for React Native's ReactApplication, which can't run on the JVM: the application that
 * holds the ReactHost.
 */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
