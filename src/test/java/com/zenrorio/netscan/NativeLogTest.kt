/*
 * Exercises NativeLogModule's methods one by one, with each promise settled through JsSide.call.
 * It covers the stored log and its onLogEntry events, recovery from an unreadable store, boolean
 * prefs, the crash-pending flag and the device info map.
 */
package com.zenrorio.netscan

import android.app.ActivityManager
import android.content.Context
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeLogTest {

  private val log: NativeLogModule = JsSide.module("NativeLog")

  /**
   * getLogs resolves a WritableArray of JSON strings, parsed here so fields can be read by name.
   */
  private fun logs(): List<JSONObject> =
    (JsSide.call(log::getLogs).value as WritableArray).map { JSONObject(it as String) }

  @Test
  fun appendLogStoresCutEntriesAndEmitsThemAll() {
    log.appendLog("INFO", "started")
    log.appendLog("WARN", "x".repeat(2001))
    val stored = logs()
    // i numbers entries from 0 in the order they were appended.
    assertEquals(listOf(0, 1), stored.map { it.getInt("i") })
    assertEquals(listOf("INFO", "WARN"), stored.map { it.getString("level") })
    assertEquals("started", stored[0].getString("message"))
    // A 2001-character message is stored cut to its first 2000.
    assertEquals(2000, stored[1].getString("message").length)
    val emitted = JsSide.events("onLogEntry").map { it as WritableArray }
    // Each append emits the whole stored list so far, so the events carry one and then two
    // entries, and the last equals what getLogs returns.
    assertEquals(listOf(1, 2), emitted.map { it.size })
    assertEquals(stored.map { it.toString() }, emitted[1])
  }

  @Test
  fun unreadableStoreReadsAsEmptyAndIsOverwritten() {
    // Writing a broken JSON string straight into the log's preferences file models a damaged
    // store.
    JsSide.app.getSharedPreferences("netscan_log", Context.MODE_PRIVATE).edit()
      .putString("entries", "{not json").commit()
    // It reads as no entries, and the next append replaces it instead of failing on it.
    assertEquals(emptyList<JSONObject>(), logs())
    log.appendLog("INFO", "after")
    assertEquals(listOf("after"), logs().map { it.getString("message") })
  }

  @Test
  fun clearLogsEmptiesEntriesAndKeepsCrashPending() {
    log.appendLog("INFO", "one")
    log.markCrashPending()
    log.clearLogs()
    assertEquals(emptyList<JSONObject>(), logs())
    assertEquals(true, JsSide.call(log::getCrashPending).value)
  }

  @Test
  fun prefsReadFalseUntilSet() {
    // Every key, including one outside the three named here, reads false until it is first set.
    for (key in listOf("logEnabled", "autoUpload", "logVerbose", "other")) {
      assertEquals(false, JsSide.call { log.getPref(key, it) }.value)
      log.setPref(key, true)
      assertEquals(true, JsSide.call { log.getPref(key, it) }.value)
    }
    log.setPref("other", false)
    assertEquals(false, JsSide.call { log.getPref("other", it) }.value)
  }

  @Test
  fun crashPendingFlagIsMarkedAndCleared() {
    assertEquals(false, JsSide.call(log::getCrashPending).value)
    log.markCrashPending()
    assertEquals(true, JsSide.call(log::getCrashPending).value)
    log.markCrashUploaded()
    assertEquals(false, JsSide.call(log::getCrashPending).value)
  }

  @Test
  fun deviceInfoCarriesPackageScreenAndMemory() {
    val am = JsSide.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
      totalMem = 4_000_000_000L
      availMem = 1_000_000_000L
    })
    val info = JsSide.call(log::getDeviceInfo).value as WritableMap
    val dm = JsSide.app.resources.displayMetrics
    assertEquals("com.zenrorio.netscan", info["app"])
    assertEquals("1.0", info["version"])
    assertEquals(dm.widthPixels, info["screenWidthPx"])
    assertEquals(dm.heightPixels, info["screenHeightPx"])
    // Both memory sizes, set on the shadow ActivityManager above, arrive as doubles.
    assertEquals(4_000_000_000.0, info["totalMemoryBytes"])
    assertEquals(1_000_000_000.0, info["availableMemoryBytes"])
    assertEquals(35, info["api"])
    assertFalse((info["locale"] as String).isEmpty())
    assertTrue(info.containsKey("timezone"))
  }
}
