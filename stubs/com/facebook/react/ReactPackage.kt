/*
 * Stand-in for React Native's ReactPackage (com.facebook.react:react-android), whose runtime is JNI
 * and can't load in a JVM.
 */
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
