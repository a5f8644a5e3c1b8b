/*
 * Stand-in for React Native's NativeModule (com.facebook.react:react-android), whose runtime is JNI
 * and can't load in a JVM.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  /** Called when the context that made this module is destroyed; the module lets go of what it holds. */
  fun invalidate() {}
}
