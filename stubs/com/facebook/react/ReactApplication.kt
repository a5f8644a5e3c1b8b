/*
 * Stand-in for React Native's ReactApplication (com.facebook.react:react-android), whose runtime is
 * JNI and can't load in a JVM.
 */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost?
}
