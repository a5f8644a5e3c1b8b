/*
 * Stand-in for React Native's WritableArray (com.facebook.react:react-android), whose runtime is JNI
 * and can't load in a JVM: a plain list that the JS side reads back.
 */
package com.facebook.react.bridge

class WritableArray : ArrayList<Any?>() {
  fun pushString(value: String?) { add(value) }

  fun pushMap(value: WritableMap?) { add(value) }
}
