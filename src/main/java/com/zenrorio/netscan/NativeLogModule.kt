package com.zenrorio.netscan

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.RCTNativeAppEventEmitter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * "NativeLog" — the native half of the log viewer + crash reporting.
 *
 * Stores log entries as a bounded JSON array in SharedPreferences (simple,
 * dependency-free, and survives a process death) and emits onLogEntry events
 * for the live viewer.
 *
 * We only cap *persisted* entries locally so a wild crash loop can't grow
 * this forever.
 */
class NativeLogModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "NativeLog"

  private val prefs: SharedPreferences =
    reactContext.getSharedPreferences("netscan_log", Context.MODE_PRIVATE)

  /**
   * Messages over 2000 characters keep only their first 2000. Once the store holds 300 entries,
   * every new entry gets i = 300.
   */
  private fun entryJson(index: Int, level: String, message: String): JSONObject =
    JSONObject().apply {
      put("t", System.currentTimeMillis())
      put("i", index)
      put("level", level)
      put("message", if (message.length > 2000) message.substring(0, 2000) else message)
    }

  /**
   * A missing or corrupt value yields an empty list, so the next save overwrites the unreadable
   * data.
   */
  private fun loadEntries(): JSONArray = try {
    JSONArray(prefs.getString("entries", "[]") ?: "[]")
  } catch (_: JSONException) {
    JSONArray()
  }

  private fun saveEntries(entries: JSONArray) {
    // Drops the oldest entries first. After an append gives 301 entries, one remove(0) leaves 300.
    while (entries.length() > MAX_ENTRIES) entries.remove(0)
    // commit() (synchronous) so the entry is durable before we return — see
    // installCrashHandler below on why.
    prefs.edit().putString("entries", entries.toString()).commit()
  }

  /**
   * Returns the whole trimmed array, not just the new entry.
   */
  private fun append(level: String, message: String): JSONArray {
    val entries = loadEntries()
    entries.put(entryJson(entries.length(), level, message))
    saveEntries(entries)
    return entries
  }

  /**
   * Each event carries every stored entry as a JSON string, and elements that aren't objects are
   * skipped. Nothing is sent when no JS module is returned.
   */
  private fun emitEntries(entries: JSONArray) {
    val arr = Arguments.createArray()
    for (i in 0 until entries.length()) {
      entries.optJSONObject(i)?.let { arr.pushString(it.toString()) }
    }
    reactApplicationContext
      .getJSModule(RCTNativeAppEventEmitter::class.java)
      ?.emit("onLogEntry", arr)
  }

  /** Append a single entry and emit the stored entries live. */
  @ReactMethod
  fun appendLog(level: String, message: String) {
    emitEntries(append(level, message))
  }

  /** All stored entries as JSON strings, oldest first. */
  @ReactMethod
  fun getLogs(promise: Promise) {
    val entries = loadEntries()
    val arr = Arguments.createArray()
    for (i in 0 until entries.length()) {
      entries.optJSONObject(i)?.let { arr.pushString(it.toString()) }
    }
    promise.resolve(arr)
  }

  @ReactMethod
  fun clearLogs() {
    // Writes an empty array rather than removing the key. crashPending and crashCount are left as
    // they are.
    prefs.edit().putString("entries", "[]").commit()
  }

  /** Maps the known pref keys to their stored names; other keys pass through unchanged. */
  private fun fixKey(key: String): String = when (key) {
    "logEnabled" -> "logEnabled"
    "autoUpload" -> "autoUpload"
    "logVerbose" -> "logVerbose"
    else -> key
  }

  @ReactMethod
  fun getPref(key: String, promise: Promise) {
    // A key that was never set reads as false.
    promise.resolve(prefs.getBoolean(fixKey(key), false))
  }

  @ReactMethod
  fun setPref(key: String, value: Boolean) {
    prefs.edit().putBoolean(fixKey(key), value).commit()
  }

  // Crash-pending flag: set by installCrashHandler when an uncaught exception
  // is recorded; cleared once the crash has been uploaded.
  @ReactMethod
  fun getCrashPending(promise: Promise) {
    promise.resolve(prefs.getBoolean("crashPending", false))
  }

  @ReactMethod
  fun markCrashPending() {
    prefs.edit().putBoolean("crashPending", true).commit()
  }

  @ReactMethod
  fun markCrashUploaded() {
    prefs.edit().putBoolean("crashPending", false).commit()
  }

  /** Build/device metadata for the device-info log entry. */
  @ReactMethod
  fun getDeviceInfo(promise: Promise) {
    val m = Arguments.createMap()
    val pm = reactApplicationContext.packageManager
    val pkg = reactApplicationContext.packageName
    var versionName = ""
    var versionCode = 0
    var firstInstallTime = 0L
    var lastUpdateTime = 0L
    try {
      val pi = pm.getPackageInfo(pkg, 0)
      versionName = pi.versionName ?: ""
      // longVersionCode exists from API 28. toInt() keeps only its lower 32 bits.
      versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        pi.longVersionCode.toInt()
      } else {
        @Suppress("DEPRECATION") pi.versionCode
      }
      firstInstallTime = pi.firstInstallTime
      try { lastUpdateTime = pi.lastUpdateTime } catch (_: Exception) {}
    } catch (_: Exception) {}

    var totalMem = 0L
    var availMem = 0L
    try {
      val am = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
      val info = android.app.ActivityManager.MemoryInfo()
      am?.getMemoryInfo(info)
      // Without an ActivityManager, the fresh MemoryInfo is read unfilled, and its fields are
      // zero.
      totalMem = info.totalMem
      availMem = info.availMem
    } catch (_: Exception) {}

    val dm = reactApplicationContext.resources.displayMetrics

    m.putString("manufacturer", android.os.Build.MANUFACTURER)
    m.putString("brand", android.os.Build.BRAND)
    m.putString("model", android.os.Build.MODEL)
    m.putString("device", android.os.Build.DEVICE)
    m.putString("product", android.os.Build.PRODUCT)
    m.putString("board", android.os.Build.BOARD)
    m.putString("hardware", android.os.Build.HARDWARE)
    m.putString("android", android.os.Build.VERSION.RELEASE)
    m.putInt("api", android.os.Build.VERSION.SDK_INT)
    m.putString("sdkCodename", android.os.Build.VERSION.CODENAME)
    m.putString("securityPatch", android.os.Build.VERSION.SECURITY_PATCH)
    m.putString("abi", android.os.Build.SUPPORTED_ABIS?.firstOrNull() ?: "")
    m.putString("buildId", android.os.Build.ID)
    m.putString("buildDisplay", android.os.Build.DISPLAY)
    m.putString("buildType", android.os.Build.TYPE)
    m.putString("buildTags", android.os.Build.TAGS)
    m.putString("buildFingerprint", android.os.Build.FINGERPRINT)

    // Longs go over as doubles because the bridge map has no long type. Values below 2^53, such as
    // byte counts and epoch millis, stay exact.
    m.putDouble("totalMemoryBytes", totalMem.toDouble())
    m.putDouble("availableMemoryBytes", availMem.toDouble())
    m.putInt("screenWidthPx", dm.widthPixels)
    m.putInt("screenHeightPx", dm.heightPixels)
    m.putDouble("density", dm.density.toDouble())

    m.putString("app", pkg)
    m.putString("version", versionName)
    m.putInt("versionCode", versionCode)
    m.putDouble("firstInstallTime", firstInstallTime.toDouble())
    m.putDouble("lastUpdateTime", lastUpdateTime.toDouble())
    m.putDouble("uptimeMs", android.os.SystemClock.uptimeMillis().toDouble())

    m.putString("locale", java.util.Locale.getDefault().toLanguageTag())
    m.putString("timezone", java.util.TimeZone.getDefault().id)
    promise.resolve(m)
  }

  companion object {
    /** The module and the crash handler both trim the stored entries to this many. */
    private const val MAX_ENTRIES = 300

    private val previousHandler =
      java.util.concurrent.atomic.AtomicReference<Thread.UncaughtExceptionHandler?>(null)

    /**
     * Install a process-wide uncaught-exception handler that records the crash
     * to this module's SharedPreferences store, marks a crash as pending, and
     * then hands the exception to the previously installed handler.
     *
     * Synchronous `commit()` (instead of `apply()`) matters here: the entry
     * must be on disk before the process dies.
     */
    @JvmStatic
    fun installCrashHandler(application: Application) {
      if (previousHandler.get() != null) return // already installed
      // Captured before replacing, so the exception can be passed on after it is recorded.
      previousHandler.set(Thread.getDefaultUncaughtExceptionHandler())
      Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
        try {
          // Reads the store through the Application because no React context may exist yet. The
          // name and mode must match the module's prefs.
          val prefs = application.getSharedPreferences("netscan_log", Context.MODE_PRIVATE)
          val sb = StringBuilder()
          sb.append(ex.javaClass.simpleName)
          ex.message?.let { sb.append(": ").append(it) }
          sb.append("\n")
          // Only the top 20 frames are kept, to bound the entry size. Causes are not included.
          ex.stackTrace.take(20).forEach { sb.append("    at ").append(it).append("\n") }
          val crashEntry = JSONObject().apply {
            put("t", System.currentTimeMillis())
            // Here i is crashCount + 1, the same value stored as crashCount below, so the first
            // recorded crash gets 1.
            put("i", prefs.getInt("crashCount", 0) + 1)
            put("level", "CRASH")
            put("message", sb.toString())
          }
          val entries = try {
            JSONArray(prefs.getString("entries", "[]") ?: "[]")
          } catch (_: JSONException) {
            JSONArray()
          }
          entries.put(crashEntry)
          while (entries.length() > MAX_ENTRIES) entries.remove(0)
          // One commit writes the entries, the flag and the count together, so all three are on
          // disk before the process ends.
          prefs.edit()
            .putString("entries", entries.toString())
            .putBoolean("crashPending", true)
            .putInt("crashCount", prefs.getInt("crashCount", 0) + 1)
            .commit()
        } catch (_: Exception) {
          // Best effort — never let crash reporting itself throw and mask the real crash.
        } finally {
          // Runs even when recording failed, so the platform's handler still receives the crash.
          previousHandler.get()?.uncaughtException(thread, ex)
        }
      }
    }
  }
}
