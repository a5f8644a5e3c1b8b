package com.zenrorio.netscan

import android.bluetooth.BluetoothManager
import com.facebook.react.bridge.WritableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: Robolectric, the Android host, creates MainApplication from the manifest and
 * launches MainActivity; the JS side then calls a few module methods through the running app's
 * ReactHost and prints what they resolve and emit. Not a test: nothing here is asserted.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

  private fun show(call: String, promise: JsPromise) =
    println("$call -> " + (promise.code?.let { "rejected $it" } ?: promise.value))

  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("started ${activity.javaClass.simpleName}, main component ${JsSide.host.mainComponentName}")
    val log: NativeLogModule = JsSide.module("NativeLog")
    val scanner: NativeScannerModule = JsSide.module("NativeScanner")
    val sensor: NativeSensorModule = JsSide.module("NativeSensor")

    log.appendLog("INFO", "NetScan started")
    log.setPref("logEnabled", true)
    show("NativeLog.getPref(logEnabled)", JsSide.call { log.getPref("logEnabled", it) })
    show("NativeLog.getLogs()", JsSide.call(log::getLogs))
    val info = JsSide.call(log::getDeviceInfo).value as WritableMap
    println("NativeLog.getDeviceInfo() -> " + info.filterKeys { it in listOf("app", "version", "api", "screenWidthPx", "screenHeightPx") })
    // The user has Bluetooth on, as a BLE scan needs.
    JsSide.app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
    show("NativeScanner.isBleSupported()", JsSide.call(scanner::isBleSupported))
    show("NativeScanner.isWifiSupported()", JsSide.call(scanner::isWifiSupported))
    show("NativeScanner.requestPermissions()", JsSide.call(scanner::requestPermissions))
    // The user allows what the permission dialog asks for.
    shadowOf(JsSide.app).grantPermissions(*shadowOf(activity).lastRequestedPermission.requestedPermissions)
    show("NativeScanner.startBleScan(3000)", JsSide.callPosting { scanner.startBleScan(3000.0, it) })
    show("NativeScanner.startWifiScan()", JsSide.callPosting(scanner::startWifiScan))
    JsSide.advance(3000)
    show("NativeScanner.stopWifiScan()", JsSide.call(scanner::stopWifiScan))
    show("NativeSensor.isGpsEnabled()", JsSide.call(sensor::isGpsEnabled))
    show("NativeSensor.startGpsUpdates(1000)", JsSide.call { sensor.startGpsUpdates(1000.0, it) })
    show("NativeSensor.getCurrentLocation()", JsSide.call(sensor::getCurrentLocation))
    for ((name, data) in JsSide.host.currentReactContext.jsEvents) println("event $name: $data")
  }
}
