/*
 * Stand-in for React Native's RCTNativeAppEventEmitter (com.facebook.react:react-android), whose
 * runtime is JNI and can't load in a JVM.
 */
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

interface RCTNativeAppEventEmitter : JavaScriptModule {
  fun emit(eventName: String, data: Any?)
}
