/*
 * Starts the app process: onCreate installs the NativeLog crash handler before loading React
 * Native, and reactHost is built lazily on first use from the generated package list plus
 * NetscanPackage.
 */
package com.zenrorio.netscan

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
        // Adds NetscanPackage to the generated list so its native modules are registered with the
        // host.
        val packages = PackageList(this).packages.apply {
           add(NetscanPackage())
        }
    getDefaultReactHost(
      context = applicationContext,
      packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Installed before React Native starts so an early crash is also
    // recorded to NativeLog.
    NativeLogModule.installCrashHandler(this)
    loadReactNative(this)
  }
}
