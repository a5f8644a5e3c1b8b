/*
 * Stand-in for React Native's DefaultReactHost (com.facebook.react:react-android), whose runtime is
 * JNI and can't load in a JVM.
 */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}
