/*
 * Stand-in for React Native's Arguments (com.facebook.react:react-android), whose runtime is JNI and
 * can't load in a JVM: the maps and arrays are plain Java collections.
 */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()

  @JvmStatic
  fun createArray(): WritableArray = WritableArray()
}
