/*
 * Stand-in for React Native's Promise (com.facebook.react:react-android), whose runtime is JNI and
 * can't load in a JVM. The JS side hands one to each method that settles a result.
 */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)
}
