/*
 * Stand-in for React Native's DefaultReactHost, which can't run on the JVM: builds the host from
 * the application's packages.
 */
package com.facebook.react.defaults

import android.content.Context

import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
  /**
   * Builds a new host on every call, while React Native's returns the host it built first.
   */
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
      ReactHost(context, packageList)
}
