/*
 * Tests NativeScannerModule against Robolectric's Bluetooth and Wi-Fi shadows: support checks,
 * permission requests, BLE scans and Wi-Fi polling. BLE scans are fed hand-built adverts pushed
 * straight into the active scan's callback. Wi-Fi polling is driven by moving the main looper's
 * clock. Events are read back, in order, from what reached the JS side.
 */
package com.zenrorio.netscan

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NativeScannerTest {

  private val app = JsSide.app
  /**
   * Starting the activity gives the React context a current activity, which requestPermissions
   * asks through.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val scanner: NativeScannerModule = JsSide.module("NativeScanner")
  private val adapter: BluetoothAdapter =
    (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

  /**
   * Removing a system service makes getSystemService return null for it; that is how these tests
   * model a device without Bluetooth or Wi-Fi.
   */
  private fun removeService(name: String) =
    Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(name)

  private fun grantScan() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)

  private fun startBle(durationMs: Double) {
    // The first start must resolve; a null code means it was not rejected.
    assertNull(JsSide.call { scanner.startBleScan(durationMs, it) }.code)
    // A second start runs behind the first on the module's executor, so the first's timer is set.
    JsSide.call { scanner.startBleScan(0.0, it) }
  }

  /**
   * The scans the shadow LE scanner is running now; empty once a scan is stopped.
   */
  private fun activeScans() = shadowOf(adapter.bluetoothLeScanner).activeScans

  /** Hands the running scan an advert: AD structures of [type, data...], packed with their lengths. */
  private fun advert(mac: String, rssi: Int, vararg ad: ByteArray) {
    // Each AD structure gets one leading length byte counting its type and data, so name("Tag")
    // becomes 4, 0x09, 'T', 'a', 'g'.
    val bytes = ad.flatMap { listOf((it.size).toByte()) + it.toList() }.toByteArray()
    val result = ScanResult(adapter.getRemoteDevice(mac), 0x11, 1, 0, 0xff, 127, rssi, 0,
      ScanRecord.parseFromBytes(bytes), 0L)
    // single() fails the test unless exactly one scan is running.
    activeScans().single().scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
  }

  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  /**
   * 0x09 is the Bluetooth type for a complete local name.
   */
  private fun name(n: String) = byteArrayOf(0x09) + n.toByteArray()

  @Suppress("UNCHECKED_CAST")
  private fun found(event: String) = JsSide.events(event).map { it as WritableMap }

  @Test
  fun supportFollowsAdapterAndWifiState() {
    adapter.enable()
    // isBleSupported follows whether the adapter is enabled, and isWifiSupported whether Wi-Fi is.
    assertEquals(true, JsSide.call(scanner::isBleSupported).value)
    shadowOf(adapter).setEnabled(false)
    assertEquals(false, JsSide.call(scanner::isBleSupported).value)
    wifi.isWifiEnabled = true
    assertEquals(true, JsSide.call(scanner::isWifiSupported).value)
    wifi.isWifiEnabled = false
    assertEquals(false, JsSide.call(scanner::isWifiSupported).value)
  }

  @Test
  fun requestPermissionsAsksTheActivityForTheMissingOnes() {
    // Below Android S, BLE scans rest on location, so that is what is asked for.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    // SDK_INT is restored in finally, so later steps see level 35 again even if the call throws.
    try { JsSide.call(scanner::requestPermissions) } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
    // On level R only the two location permissions were requested.
    assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
      shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    // Once BLUETOOTH_SCAN is granted on level 35, the next request leaves it out but still asks
    // for BLUETOOTH_CONNECT, under request code 2001.
    grantScan()
    assertEquals(true, JsSide.call(scanner::requestPermissions).value)
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(2001, request.requestCode)
    assertTrue(Manifest.permission.BLUETOOTH_CONNECT in request.requestedPermissions)
    assertTrue(Manifest.permission.BLUETOOTH_SCAN !in request.requestedPermissions)
  }

  @Test
  fun openSettingsOpensBluetoothSettings() {
    scanner.openSettings()
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun bleScanRejectsWithoutPermissionOrAdapter() {
    // Without BLUETOOTH_SCAN the start is rejected with NO_PERMISSION; with it but no Bluetooth
    // service, with NO_BLE.
    assertEquals("NO_PERMISSION", JsSide.call { scanner.startBleScan(1000.0, it) }.code)
    grantScan()
    removeService(Context.BLUETOOTH_SERVICE)
    assertEquals("NO_BLE", JsSide.call { scanner.startBleScan(1000.0, it) }.code)
  }

  @Test
  fun bleScanReportsDevicesAndStopsAfterItsDuration() {
    grantScan()
    startBle(5000.0)
    assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, activeScans().single().scanSettings()!!.scanMode)
    // Traced: flags byte 0x06 gives 6; TX power byte 0xF4 read as signed gives -12; UUID bytes 0F
    // 18, little-endian, give 0x180F; manufacturer bytes 0A 00 give company id 000A.
    advert("11:22:33:44:55:66", -60, name("Tag"), bytes(0x01, 0x06), bytes(0x0A, 0xF4),
      bytes(0x03, 0x0F, 0x18), bytes(0xFF, 0x0A, 0x00, 0x01))
    val device = found("onBleDeviceFound").single()
    assertEquals("Tag", device["name"])
    assertEquals("11:22:33:44:55:66", device["mac"])
    assertEquals("Generic BLE", device["deviceType"])
    assertEquals(true, device["isConnectable"])
    assertEquals(-12.0, device["txPower"])
    assertEquals(6, device["advertiseFlags"])
    assertEquals(listOf("0x180F"), device["serviceUuids"])
    assertEquals("000A", device["manufacturerId"])
    assertEquals(-60.0, device["rssi"])

    // The 5000 ms timer runs on the main looper: nothing completes at 4999 ms, and the scan ends
    // at 5000.
    JsSide.advance(4999)
    assertTrue(JsSide.events("onBleScanComplete").isEmpty())
    JsSide.advance(1)
    assertEquals(1, JsSide.events("onBleScanComplete").size)
    assertTrue(activeScans().isEmpty())
    // Devices found stay listed after the scan has ended.
    assertEquals(listOf(device), JsSide.call(scanner::getBleDevices).value)

    // A scan stopped early leaves no timer behind to end the next one.
    startBle(5000.0)
    assertNull(JsSide.call(scanner::stopBleScan).code)
    startBle(0.0)
    JsSide.advance(5000)
    // After the early stop, the next zero-duration scan is still running 5000 ms later, and only
    // the stop's own completion has been added.
    assertEquals(1, activeScans().size)
    assertEquals(2, JsSide.events("onBleScanComplete").size)
  }

  @Test
  fun advertsFromOneMacAggregateIntoOneDevice() {
    grantScan()
    startBle(0.0)
    val uuid = "12345678-1234-1234-1234-123456789abc"
    // A 128-bit UUID is sent little-endian, so the least significant half is written first.
    val uuidBytes = java.util.UUID.fromString(uuid).let {
      java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .putLong(it.leastSignificantBits).putLong(it.mostSignificantBits).array()
    }
    advert("AC:37:43:00:00:01", -70, name("Phone"), bytes(0xFF, 0x00, 0x00, 0x01))
    // 200 adverts with RSSI cycling from -50 to -59; the last, it = 199, gives -59.
    repeat(200) { advert("AC:37:43:00:00:01", -50 - it % 10, byteArrayOf(0x07) + uuidBytes) }
    val devices = JsSide.call(scanner::getBleDevices).value as WritableArray
    val device = devices.single() as WritableMap
    // The name from the first advert survives adverts without one, while manufacturerId is null
    // after adverts that carry none.
    assertEquals("Phone", device["name"])
    assertEquals("Apple", device["deviceType"])
    assertEquals(listOf(uuid), device["serviceUuids"])
    assertNull(device["manufacturerId"])
    assertEquals(-59.0, device["rssi"])
    val history = (device["rssiHistory"] as WritableArray).map { (it as WritableMap)["rssi"] }
    // 201 readings in all against a history of 200: the -70 from the first advert is dropped,
    // leaving -50 first.
    assertEquals(200, history.size)
    assertEquals(-50.0, history.first())
    // Every advert emits onBleDeviceFound, each with the history up to that point, so the second
    // event holds two readings.
    assertEquals(201, found("onBleDeviceFound").size)
    assertEquals(2, (found("onBleDeviceFound")[1]["rssiHistory"] as WritableArray).size)
  }

  @Test
  fun zeroDurationScanRunsUntilStoppedOrFailed() {
    grantScan()
    startBle(0.0)
    // Ten minutes of clock time do not end a zero-duration scan.
    JsSide.advance(600_000)
    assertEquals(1, activeScans().size)
    assertNull(JsSide.call(scanner::stopBleScan).code)
    assertTrue(activeScans().isEmpty())
    assertEquals(1, JsSide.events("onBleScanComplete").size)

    startBle(0.0)
    // A reported failure ends the scan; advance(0) runs tasks already due on the main looper
    // before the check.
    activeScans().single().scanCallback()!!.onScanFailed(2)
    JsSide.advance(0)
    assertTrue(activeScans().isEmpty())
    assertEquals(2, JsSide.events("onBleScanComplete").size)
  }

  /**
   * Each network's RSSI is -40 minus its index, so net0 reads -40.
   */
  private fun wifiResults(vararg freqs: Int) = shadowOf(wifi).setScanResults(freqs.mapIndexed { i, f ->
    ShadowScanResult.newInstance("net$i", "00:00:00:00:00:0$i", "[WPA2-PSK-CCMP]", -40 - i, f)
  })

  @Test
  fun wifiScanRejectsWithoutManagerOrWhenRefused() {
    // A refused startScan gives SCAN_FAILED; a missing Wi-Fi service gives NO_WIFI.
    shadowOf(wifi).setStartScanSucceeds(false)
    assertEquals("SCAN_FAILED", JsSide.call(scanner::startWifiScan).code)
    removeService(Context.WIFI_SERVICE)
    assertEquals("NO_WIFI", JsSide.call(scanner::startWifiScan).code)
  }

  @Test
  fun wifiScanPollsRoundsAndStops() {
    wifiResults(2437, 2484, 5825, 900)
    // callPosting waits until the poll's delayed task is scheduled, so the advances below count
    // from it.
    assertNull(JsSide.callPosting(scanner::startWifiScan).code)
    // Results are read 1500 ms after the start, not at once.
    JsSide.advance(1499)
    assertTrue(found("onWifiNetworkFound").isEmpty())
    JsSide.advance(1)
    val networks = found("onWifiNetworkFound")
    // Channels from frequencies: (2437 − 2407) / 5 = 6, 2484 is channel 14, (5825 − 5000) / 5 =
    // 165, and 900 MHz gives 0.
    assertEquals(listOf(6.0, 14.0, 165.0, 0.0), networks.map { it["channel"] })
    assertEquals(listOf(true, true, false), networks.take(3).map { it["is24Ghz"] })
    assertEquals(listOf("net0", "00:00:00:00:00:00", -40.0, "[WPA2-PSK-CCMP]"),
      listOf(networks[0]["ssid"], networks[0]["bssid"], networks[0]["rssi"], networks[0]["capabilities"]))

    JsSide.advance(1500)
    // A second round 1500 ms later adds four more, eight in all.
    assertEquals(8, found("onWifiNetworkFound").size)
    assertNull(JsSide.call(scanner::stopWifiScan).code)
    assertEquals(1, JsSide.events("onWifiScanComplete").size)
    // After the stop, a minute passes with no further round.
    JsSide.advance(60_000)
    assertEquals(8, found("onWifiNetworkFound").size)
    val seen = JsSide.call(scanner::getWifiNetworks).value as WritableArray
    // getWifiNetworks lists each network once, with one RSSI reading per round.
    assertEquals(4, seen.size)
    assertTrue(seen.all { ((it as WritableMap)["rssiHistory"] as WritableArray).size == 2 })

    // Stopping and starting again before the pending round leaves one polling chain.
    JsSide.callPosting(scanner::startWifiScan)
    JsSide.call(scanner::stopWifiScan)
    JsSide.callPosting(scanner::startWifiScan)
    JsSide.advance(1500)
    // One round of four after 1500 ms; a second polling chain would have added eight.
    assertEquals(12, found("onWifiNetworkFound").size)
  }

  @Test
  fun refusedScanBacksOffThirtySeconds() {
    wifiResults(5180)
    JsSide.callPosting(scanner::startWifiScan)
    // The start itself succeeded; it is the round's startScan at 1500 ms that is refused.
    shadowOf(wifi).setStartScanSucceeds(false)
    JsSide.advance(1500)
    // The refused round still reports the cached results, then waits 30000 ms rather than 1500
    // before the next.
    assertEquals(1, found("onWifiNetworkFound").size)
    // 5180 MHz gives (5180 − 5000) / 5 = 36.
    assertEquals(36.0, found("onWifiNetworkFound")[0]["channel"])
    JsSide.advance(29_999)
    assertEquals(1, found("onWifiNetworkFound").size)
    JsSide.advance(1)
    assertEquals(2, found("onWifiNetworkFound").size)
  }
}
