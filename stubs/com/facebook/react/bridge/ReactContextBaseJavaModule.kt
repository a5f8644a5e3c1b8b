/*
 * Stand-in for React Native's ReactContextBaseJavaModule (com.facebook.react:react-android), whose
 * runtime is JNI and can't load in a JVM.
 */
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule
