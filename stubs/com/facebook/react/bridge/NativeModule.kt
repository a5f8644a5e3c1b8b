/*
 * Stand-in for React Native's NativeModule (com.facebook.react:react-android), whose runtime is JNI
 * and can't load in a JVM.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
}
