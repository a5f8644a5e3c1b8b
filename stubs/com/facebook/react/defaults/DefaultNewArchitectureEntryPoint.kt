/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint (com.facebook.react:react-android),
 * whose runtime is JNI and can't load in a JVM. load() turns the New Architecture's flag on.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    fabricEnabled = true
  }
}
