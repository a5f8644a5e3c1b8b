/*
 * Drives NativeLogModule's crash handling end to end. It fills the stored log to its cap, then
 * crashes two threads. It checks the stored crash entries, the persisted count and pending flag,
 * and that each crash still reaches the handler installed before the app.
 */
package com.zenrorio.netscan

import android.content.Context
import com.facebook.react.bridge.WritableArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test in a JVM of its own: the handler is installed once a process, as on a device. */
@RunWith(RobolectricTestRunner::class)
class CrashReportingTest {

  companion object {
    /**
     * Filled on the crashing thread and read on the test thread, hence the lock around each add.
     */
    val handedOn = mutableListOf<Throwable>()

    /** The platform's handler, there before the app starts. */
    @BeforeClass
    @JvmStatic
    fun platformHandler() {
      Thread.setDefaultUncaughtExceptionHandler { _, ex -> synchronized(handedOn) { handedOn.add(ex) } }
    }
  }

  private fun crashOnAnotherThread(): Throwable {
    val ex = IllegalStateException("boom").apply {
      // Thirty frames, of which the stored message keeps twenty.
      stackTrace = Array(30) { StackTraceElement("Crasher", "frame$it", "Crasher.kt", it) }
    }
    // Joining the thread ensures the uncaught-exception handlers have run before anything is
    // checked.
    Thread { throw ex }.apply { start(); join() }
    return ex
  }

  @Test
  fun crashesAreStoredCountedAndHandedOnBesideTheCappedLog() {
    val log: NativeLogModule = JsSide.module("NativeLog")
    val prefs = JsSide.app.getSharedPreferences("netscan_log", Context.MODE_PRIVATE)
    // 300 entries, m0 to m299, fill the log so that each later entry pushes out the oldest.
    repeat(300) { log.appendLog("INFO", "m$it") }

    val first = crashOnAnotherThread()
    var stored = (JsSide.call(log::getLogs).value as WritableArray).map { JSONObject(it as String) }
    assertEquals(300, stored.size)
    // The crash entry pushed m0 out, so the log keeps 300 entries with m1 first.
    assertEquals("m1", stored.first().getString("message"))
    val crash = stored.last()
    assertEquals("CRASH", crash.getString("level"))
    // For crash entries i follows the crash count, 1 here and 2 after the second crash, rather
    // than the entry's position.
    assertEquals(1, crash.getInt("i"))
    val lines = crash.getString("message").trimEnd().lines()
    assertEquals("IllegalStateException: boom", lines[0])
    assertEquals(20, lines.count { it.startsWith("    at Crasher.frame") })
    assertEquals(true, JsSide.call(log::getCrashPending).value)
    assertEquals(1, prefs.getInt("crashCount", 0))
    // The app's handler passes the same exception on to the handler it replaced.
    assertSame(first, handedOn.single())

    crashOnAnotherThread()
    log.appendLog("INFO", "after")
    stored = (JsSide.call(log::getLogs).value as WritableArray).map { JSONObject(it as String) }
    assertEquals(300, stored.size)
    assertEquals(2, stored[298].getInt("i"))
    assertEquals("after", stored.last().getString("message"))
    assertEquals(2, prefs.getInt("crashCount", 0))
    assertEquals(2, handedOn.size)

    log.clearLogs()
    assertTrue((JsSide.call(log::getLogs).value as WritableArray).isEmpty())
    // Clearing removes entries only; the pending flag and the crash count stay.
    assertEquals(true, JsSide.call(log::getCrashPending).value)
    assertEquals(2, prefs.getInt("crashCount", 0))
  }
}
