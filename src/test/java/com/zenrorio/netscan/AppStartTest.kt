/*
 * Checks what the app sets up as it starts and what starting an activity adds. It covers the
 * default crash handler, the new-architecture flag, the three modules found by name, and which
 * activity the React context treats as current.
 */
package com.zenrorio.netscan

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  @Test
  fun appStartsWithCrashHandlerReactNativeAndItsModules() {
    val app = JsSide.app
    // startsWith also accepts a handler declared inside NativeLogModule, whose class name is the
    // outer name plus a dollar suffix.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name
      .startsWith(NativeLogModule::class.java.name))
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    val context = app.reactHost.currentReactContext
    assertTrue(context.getNativeModule("NativeLog") is NativeLogModule)
    assertTrue(context.getNativeModule("NativeScanner") is NativeScannerModule)
    assertTrue(context.getNativeModule("NativeSensor") is NativeSensorModule)
  }

  @Test
  fun mainActivityStartsNetScanAndIsCurrentWhileResumed() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val context = JsSide.host.currentReactContext
    assertEquals("NetScan", JsSide.host.mainComponentName)
    // The context follows the activity's lifecycle: current while resumed, null after pause, and
    // the same activity again after resume.
    assertSame(controller.get(), context.currentActivity)
    controller.pause()
    assertNull(context.currentActivity)
    controller.resume()
    assertSame(controller.get(), context.currentActivity)
  }
}
