/*
 * Stand-in for React Native's ReactHost (com.facebook.react:react-android), whose runtime is JNI and
 * can't load in a JVM. It makes one context on the application, asks every package for its native
 * modules, tells the context which activity is current, and invalidates the modules when destroyed.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ReactHost(context: Context, packages: List<ReactPackage>) {

  private val reactContext = ReactApplicationContext(context)

  val currentReactContext: ReactContext
    get() = reactContext

  /** The component that the JS side renders, once started. */
  var mainComponentName: String? = null
    private set

  init {
    reactContext.nativeModules = packages.flatMap { it.createNativeModules(reactContext) }
  }

  fun start(mainComponentName: String?) {
    this.mainComponentName = mainComponentName
  }

  fun onHostResume(activity: Activity?) {
    reactContext.currentActivity = activity
  }

  fun onHostPause(activity: Activity?) {
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  fun destroy(reason: String, ex: Exception?) {
    reactContext.nativeModules.forEach { it.invalidate() }
  }
}
