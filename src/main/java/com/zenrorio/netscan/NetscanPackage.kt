package com.zenrorio.netscan

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers the app's native modules with React Native: NativeLog, NativeScanner, NativeSensor. */
class NetscanPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      NativeLogModule(reactContext),
      NativeScannerModule(reactContext),
      NativeSensorModule(reactContext),
    )
}
