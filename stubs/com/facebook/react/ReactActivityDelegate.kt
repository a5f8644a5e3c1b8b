/*
 * Stand-in for React Native's ReactActivityDelegate (com.facebook.react:react-android), whose runtime
 * is JNI and can't load in a JVM. It starts the application's ReactHost for the main component and
 * tells the host which activity is current while it is resumed.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: Activity,
  private val mainComponentName: String?,
) {

  private val reactHost: ReactHost?
    get() = (activity.application as ReactApplication).reactHost

  fun onCreate(savedInstanceState: Bundle?) {
    reactHost?.start(mainComponentName)
  }

  fun onResume() {
    reactHost?.onHostResume(activity)
  }

  fun onPause() {
    reactHost?.onHostPause(activity)
  }
}
