/*
 * Stand-in for React Native's ReactContext and ReactApplicationContext
 * (com.facebook.react:react-android), whose runtime is JNI and can't load in a JVM. The context finds
 * a native module by name, knows the current activity, and hands every RCTNativeAppEventEmitter event
 * to the JS side, which here is the list jsEvents, in the order emitted.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.RCTNativeAppEventEmitter
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {

  var currentActivity: Activity? = null
    internal set

  internal var nativeModules: List<NativeModule> = emptyList()

  /** Each event's name and data, as the JS side received them. */
  val jsEvents: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()

  private val eventEmitter = object : RCTNativeAppEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      jsEvents.add(eventName to data)
    }
  }

  fun getNativeModule(moduleName: String): NativeModule? =
    nativeModules.firstOrNull { it.getName() == moduleName }

  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T? =
    if (jsInterface.isInstance(eventEmitter)) jsInterface.cast(eventEmitter) else null
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
