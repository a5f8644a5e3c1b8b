package com.facebook.react

import android.content.Context

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

/** Loads React Native, as React Native's Gradle plugin generates this class into the app. */
object ReactNativeApplicationEntryPoint {

  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
