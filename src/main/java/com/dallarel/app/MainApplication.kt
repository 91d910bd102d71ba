/*
 * Starts React Native when the process is created and supplies a React host, built once on first
 * access, whose packages are the generated list plus AlarmPackage.
 */
package com.dallarel.app

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost
import com.dallarel.alarm.AlarmPackage

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages.apply {
      add(AlarmPackage())
    }
    DefaultReactHost.getDefaultReactHost(
        context = applicationContext,
        packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Runs after super.onCreate so the application is initialised before React Native loads.
    loadReactNative(this)
  }
}
