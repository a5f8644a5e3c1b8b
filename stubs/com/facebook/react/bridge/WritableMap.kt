/*
 * Stand-in for React Native's WritableMap (com.facebook.react:react-android), whose runtime is JNI
 * and can't load in a JVM: a plain map that the JS side reads back.
 */
package com.facebook.react.bridge

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }

  fun putInt(key: String, value: Int) { put(key, value) }

  fun putDouble(key: String, value: Double) { put(key, value) }

  fun putBoolean(key: String, value: Boolean) { put(key, value) }

  fun putArray(key: String, value: WritableArray?) { put(key, value) }
}
