package com.facebook.react

import android.app.Application

/**
 * The autolinked packages, as React Native's Gradle plugin generates this class into the app. No
 * library is autolinked beyond React Native itself, whose own modules the host brings.
 */
class PackageList(private val application: Application) {

  val packages: ArrayList<ReactPackage>
    get() = arrayListOf()
}
