/*
 * Stand-in for React Native's DefaultReactActivityDelegate (com.facebook.react:react-android), whose
 * runtime is JNI and can't load in a JVM. There is no renderer here, so fabricEnabled changes nothing.
 */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
