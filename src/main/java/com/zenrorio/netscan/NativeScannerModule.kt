/*
 * Exposes Bluetooth LE and WiFi scanning to React Native through promise methods and JS events,
 * and keeps every device and network seen in two maps keyed by MAC and BSSID. Start requests are
 * checked on the calling thread, then run on a single-thread executor that re-checks the scanning
 * flag, so starts happen one at a time. BLE advertisements arrive in a scan callback, which
 * updates the device record and emits onBleDeviceFound. A timer on the main handler ends the BLE
 * scan. WiFi is polled instead: a self-rescheduling round on the main handler reads the current
 * results, emits onWifiNetworkFound for each network and requests the next scan, until
 * wifiScanning is cleared.
 */
package com.zenrorio.netscan

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.RCTNativeAppEventEmitter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * RN bridge for native BLE + WiFi scanners.
 *  - BLE: onScanResult aggregates by MAC (name / RSSI / lastSeen updated, Map
 *    built via buildBleMap).
 *  - WiFi: 1500 ms poll rounds while wifiScanning; failed scans get a 30 s
 *    retry; 200-sample rolling RSSI history.
 * `history` is a CopyOnWriteArrayList so the RN thread can read it during
 * concurrent scan writes.
 */
class NativeScannerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Single worker thread. BLE and WiFi start requests run here one at a time, so the
     * check-then-start on the scanning flags cannot interleave between two calls.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler that owns the BLE timeout, the WiFi poll rounds and the stop after a BLE
     * scan failure; invalidate clears everything posted through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Volatile because these flags are written on the executor and the main thread and read on the
     * RN call thread.
     */
    @Volatile private var bleScanning = false
    @Volatile private var wifiScanning = false

    private class RssiSample(val rssi: Int, val timestamp: Long)

    /**
     * Per-device record. mac, category and firstSeen are fixed at the first sighting; the var
     * fields are overwritten by each later advertisement, so they describe the latest one.
     */
    private class BleData(
        val mac: String,
        val category: String,
        val firstSeen: Long,
        var name: String?,
        var isConnectable: Boolean,
        var txPower: Int?,
        var lastSeen: Long,
        var rssi: Int,
        var advertiseFlags: Int = 0,
        var serviceUuids: List<String> = emptyList(),
        var manufacturerId: Int? = null,
        val history: MutableList<RssiSample> = CopyOnWriteArrayList()
    )

    /**
     * Per-network record. frequency, channel, capabilities and the band flags come from the first
     * result for a BSSID and are never updated; ssid, rssi and lastSeen follow each round.
     */
    private class WifiData(
        val bssid: String,
        val frequency: Int,
        val channel: Int,
        val capabilities: String,
        val is24Ghz: Boolean,
        val is5Ghz: Boolean,
        val firstSeen: Long,
        var ssid: String?,
        var lastSeen: Long,
        var rssi: Int,
        val history: MutableList<RssiSample> = CopyOnWriteArrayList()
    )

    /**
     * Posted by startBleScan with the requested duration; when it fires it stops the scan and
     * tells JS the scan has ended, the same as a manual stop.
     */
    private val bleScanTimeout = Runnable {
        stopBleScanInternal()
        sendEvent("onBleScanComplete", null)
    }

    // One runnable for every WiFi round, so a new start can drop a round that an earlier chain posted.
    private val wifiRound = Runnable { wifiScanRound() }

    /**
     * Neither map is cleared anywhere in this class, so entries from earlier scans persist and the
     * getters return everything seen since the module was created.
     */
    private val bleDevices = ConcurrentHashMap<String, BleData>()
    private val wifiNetworks = ConcurrentHashMap<String, WifiData>()

    override fun getName() = "NativeScanner"

    /**
     * The MAC read here is both the bleDevices key and the id and mac sent to JS.
     */
    private fun bleMac(device: BluetoothDevice): String {
        return try {
            device.address
        } catch (e: Exception) {
            @Suppress("MissingPermission")
            device.address
        }
    }

    /**
     * Empty filters are passed at start, so this callback sees every advertisement; each one
     * updates or creates the record for its MAC and emits the full record, history included.
     */
    private val bleScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val mac = bleMac(result.device)
            val now = System.currentTimeMillis()
            // A first sighting creates the record with a placeholder name, connectability and
            // txPower; the lines below then fill these from the same result.
            val d = bleDevices.getOrPut(mac) {
                BleData(
                    mac = mac,
                    category = categorizeBle(mac),
                    firstSeen = now,
                    name = null,
                    isConnectable = false,
                    txPower = null,
                    lastSeen = now,
                    rssi = result.rssi
                )
            }
            // The name is only overwritten when the advertisement carries one, so a later nameless
            // packet keeps the earlier name.
            result.scanRecord?.deviceName?.let { d.name = it }
            d.rssi = result.rssi
            d.lastSeen = now
            d.isConnectable = result.isConnectable
            result.scanRecord?.let { d.txPower = it.txPowerLevel }
            result.scanRecord?.let { record ->
                d.advertiseFlags = record.advertiseFlags
                // A null service list becomes an empty one; each UUID is shortened by shortUuid
                // when it has the 16-bit base form.
                d.serviceUuids = (record.serviceUuids ?: emptyList()).map { shortUuid(it.toString()) }
                val msd = record.manufacturerSpecificData
                // Only the first manufacturer entry is kept; no data or an empty array gives null.
                d.manufacturerId = if (msd != null && msd.size() > 0) msd.keyAt(0) else null
            }
            appendRssi(d.history, result.rssi, now)
            sendEvent("onBleDeviceFound", buildBleMap(d))
        }

        // Posted to the main handler so the stop runs on the same thread as the timeout; JS then
        // gets onBleScanComplete as if the scan had ended normally.
        override fun onScanFailed(errorCode: Int) {
            handler.post {
                stopBleScanInternal()
                sendEvent("onBleScanComplete", null)
            }
        }
    }

    /**
     * Returns null if the service is absent or is not a WifiManager; callers treat that as no
     * WiFi.
     */
    private fun getWifiManager(): WifiManager? {
        return reactApplicationContext.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }

    /**
     * Compares the first eight characters, the first three colon-separated bytes, against a fixed
     * list. A MAC shorter than eight characters gets an empty prefix and falls to Generic BLE.
     * Example: "AC:37:43:11:22:33" gives Apple.
     */
    private fun categorizeBle(mac: String): String {
        val oui = if (mac.length >= 8) mac.substring(0, 8).uppercase() else ""
        return when (oui) {
            "AC:37:43", "3C:22:FB", "78:02:F8", "04:52:C7" -> "Apple"
            else -> "Generic BLE"
        }
    }

    /**
     * Keeps at most 200 samples, oldest first. Adding the 201st brings the size to 201, and
     * removing index 0 brings it back to 200. A copy-on-write list copies itself on each add and
     * remove, so once full every sample costs two copies.
     */
    private fun appendRssi(history: MutableList<RssiSample>, rssi: Int, ts: Long) {
        history.add(RssiSample(rssi, ts))
        if (history.size > 200) history.removeAt(0)
    }

    /**
     * Turns each sample into a map of rssi and timestamp, both sent as doubles.
     */
    private fun buildHistoryArray(history: List<RssiSample>): WritableArray {
        val arr = Arguments.createArray()
        for (s in history) {
            arr.pushMap(Arguments.createMap().apply {
                putDouble("rssi", s.rssi.toDouble())
                putDouble("timestamp", s.timestamp.toDouble())
            })
        }
        return arr
    }

    /**
     * Shared by the live event and getBleDevices, so both give JS the same shape; id and mac carry
     * the same value.
     */
    private fun buildBleMap(d: BleData): WritableMap {
        return Arguments.createMap().apply {
            putString("id", d.mac)
            putString("mac", d.mac)
            putString("name", d.name)
            putString("deviceType", d.category)
            putBoolean("isConnectable", d.isConnectable)
            // A missing txPower is sent as -1.
            putDouble("txPower", (d.txPower ?: -1).toDouble())
            putInt("advertiseFlags", d.advertiseFlags)
            val uuids = Arguments.createArray()
            d.serviceUuids.forEach { uuids.pushString(it) }
            putArray("serviceUuids", uuids)
            val mid = d.manufacturerId
            // Null and zero are both sent as null; any other id becomes four uppercase hex digits,
            // for example 300 gives "012C".
            if (mid != null && mid != 0) {
                putString("manufacturerId", "%04X".format(mid))
            } else {
                putString("manufacturerId", null)
            }
            putDouble("firstSeen", d.firstSeen.toDouble())
            putDouble("rssi", d.rssi.toDouble())
            putDouble("lastSeen", d.lastSeen.toDouble())
            putArray("rssiHistory", buildHistoryArray(d.history))
        }
    }

    /**
     * Plays the same role for WiFi as buildBleMap and is used both by each round's event and by
     * getWifiNetworks.
     */
    private fun buildWifiMap(n: WifiData): WritableMap {
        return Arguments.createMap().apply {
            putString("bssid", n.bssid)
            putString("ssid", n.ssid)
            putDouble("frequency", n.frequency.toDouble())
            putDouble("channel", n.channel.toDouble())
            putString("capabilities", n.capabilities)
            putBoolean("is24Ghz", n.is24Ghz)
            putBoolean("is5Ghz", n.is5Ghz)
            putDouble("firstSeen", n.firstSeen.toDouble())
            putDouble("rssi", n.rssi.toDouble())
            putDouble("lastSeen", n.lastSeen.toDouble())
            putArray("rssiHistory", buildHistoryArray(n.history))
        }
    }

    /**
     * Resolves whether the adapter is on, not merely present: no manager, no adapter or a disabled
     * adapter all give false.
     */
    @ReactMethod
    fun isBleSupported(promise: Promise) {
        val manager = reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE)
            as? BluetoothManager
        promise.resolve(manager?.adapter?.isEnabled ?: false)
    }

    /**
     * Likewise resolves true only when WiFi is switched on; a missing manager gives false.
     */
    @ReactMethod
    fun isWifiSupported(promise: Promise) {
        val manager = getWifiManager()
        promise.resolve(manager?.isWifiEnabled ?: false)
    }

    @ReactMethod
    fun requestPermissions(promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        // Below Android S only location is requested, which BLE scans need there. The promise always
        // resolves true and never reports the user's choice.
        if (activity != null) {
            val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) else arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE
            )
            // Only permissions not yet granted are requested, so when all are already granted no
            // dialog is shown.
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(
                    reactApplicationContext,
                    it
                ) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) {
                ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 2001)
            }
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun openSettings() {
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Failures, such as no activity handling the intent, are swallowed and nothing is reported
        // to JS.
        try {
            reactApplicationContext.startActivity(intent)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * From S on, only BLUETOOTH_SCAN is checked; before S, scans need fine location instead.
     */
    private fun hasBlePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                reactApplicationContext,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                reactApplicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The adapter and permission are checked on the calling thread so JS gets an immediate
     * rejection; the start itself runs on the executor.
     */
    @ReactMethod
    fun startBleScan(durationMs: Double, promise: Promise) {
        val manager = reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE)
            as? BluetoothManager
        val adapter = manager?.adapter
        if (adapter == null) {
            promise.reject("NO_BLE", "Bluetooth adapter unavailable")
            return
        }
        if (!hasBlePermission()) {
            promise.reject("NO_PERMISSION", "Bluetooth scan permission not granted")
            return
        }
        executor.execute {
            var shouldSchedule = false
            try {
                // A call made while a scan is running resolves without restarting it or posting a
                // new timeout, so the first call's duration still applies.
                if (!bleScanning) {
                    val settings = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build()
                    // The LE scanner is null while Bluetooth is off; the start then fails.
                    val scanner = adapter.bluetoothLeScanner
                        ?: throw IllegalStateException("Bluetooth is turned off")
                    @Suppress("MissingPermission")
                    scanner.startScan(
                        emptyList(),
                        settings,
                        bleScanCallback
                    )
                    bleScanning = true
                    shouldSchedule = true
                }
                promise.resolve(null)
            } catch (e: Exception) {
                // Any failure, including Bluetooth being off, leaves the flag false and skips
                // scheduling the timeout.
                bleScanning = false
                promise.reject("SCAN_FAILED", e.message)
                return@execute
            }
            // Fractional milliseconds are truncated (2500.9 becomes 2500). Zero or a negative
            // value means no timeout, so the scan runs until stopBleScan or invalidate.
            val duration = durationMs.toLong()
            if (shouldSchedule && duration > 0) {
                handler.postDelayed(bleScanTimeout, duration)
            }
        }
    }

    @ReactMethod
    fun stopBleScan(promise: Promise) {
        // Emits onBleScanComplete even when no scan was running.
        stopBleScanInternal()
        sendEvent("onBleScanComplete", null)
        promise.resolve(null)
    }

    private fun stopBleScanInternal() {
        // The timeout is removed before the flag check, so a stop always cancels a pending timer.
        handler.removeCallbacks(bleScanTimeout)
        if (!bleScanning) return
        // Cleared before stopScan, so the flag is already off if stopping throws; that exception
        // is ignored.
        bleScanning = false
        try {
            val manager = reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE)
                as? BluetoothManager
            @Suppress("MissingPermission")
            manager?.adapter?.bluetoothLeScanner?.stopScan(bleScanCallback)
        } catch (e: Exception) {
        }
    }

    /**
     * Resolves at once if a poll chain is already running; otherwise it resolves only after the
     * first startScan succeeds.
     */
    @ReactMethod
    fun startWifiScan(promise: Promise) {
        val manager = getWifiManager()
        if (manager == null) {
            promise.reject("NO_WIFI", "WiFi manager unavailable")
            return
        }
        if (wifiScanning) {
            promise.resolve(null)
            return
        }
        // Checked again on the executor, like BLE starts, so two quick calls cannot both start a chain.
        executor.execute {
            try {
                @Suppress("DEPRECATION")
                if (wifiScanning) {
                    promise.resolve(null)
                } else if (manager.startScan()) {
                    wifiScanning = true
                    promise.resolve(null)
                    // The first round is delayed 1500 ms to give the scan just started time to
                    // produce results. A round still pending from before a stop is dropped.
                    handler.removeCallbacks(wifiRound)
                    handler.postDelayed(wifiRound, 1500L)
                } else {
                    promise.reject("SCAN_FAILED", "WiFi scan could not be started")
                }
            } catch (e: Exception) {
                promise.reject("SCAN_FAILED", e.message)
            }
        }
    }

    /**
     * One poll round on the main thread. It merges and emits each result as it currently stands,
     * then requests the next scan and posts the next round. The chain ends when wifiScanning is
     * false on entry, which is how stopWifiScan and invalidate end it.
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun wifiScanRound() {
        if (!wifiScanning) return
        // Without a manager the chain stops itself and reports completion.
        val manager = getWifiManager() ?: run {
            wifiScanning = false
            sendEvent("onWifiScanComplete", null)
            return
        }
        try {
            // A failed read counts as no results, so the round still reschedules.
            val results = try {
                manager.scanResults
            } catch (e: Exception) {
                emptyList()
            }
            val now = System.currentTimeMillis()
            for (r in results) {
                // Keyed by BSSID, so one SSID on two access points gives two entries. The band
                // split at 3000 MHz makes exactly one band flag true: 2437 is 2.4 GHz and 5180 is
                // 5 GHz.
                val net = wifiNetworks.getOrPut(r.BSSID) {
                    WifiData(
                        bssid = r.BSSID,
                        frequency = r.frequency,
                        channel = freqToChannel(r.frequency),
                        capabilities = r.capabilities,
                        is24Ghz = r.frequency < 3000,
                        is5Ghz = r.frequency >= 3000,
                        firstSeen = now,
                        ssid = r.SSID.ifEmpty { null },
                        lastSeen = now,
                        rssi = r.level
                    )
                }
                // An empty SSID is stored as null, both at creation and on update.
                net.ssid = r.SSID.ifEmpty { null }
                net.rssi = r.level
                net.lastSeen = now
                appendRssi(net.history, r.level, now)
                sendEvent("onWifiNetworkFound", buildWifiMap(net))
            }
            // Re-checked because JS may have stopped scanning during the loop. A refused startScan
            // delays the next round by 30 s instead of 1500 ms, and that round reads the previous
            // results again.
            if (wifiScanning) {
                if (manager.startScan()) {
                    handler.postDelayed(wifiRound, 1500L)
                } else {
                    handler.postDelayed(wifiRound, 30000L)
                }
            }
        } catch (e: Exception) {
            // Any other failure in the round also backs off 30 s, but only while scanning is still
            // on.
            if (wifiScanning) {
                handler.postDelayed(wifiRound, 30000L)
            }
        }
    }

    @ReactMethod
    fun stopWifiScan(promise: Promise) {
        // Only the flag is cleared. A round already posted runs once more, sees the flag off and
        // returns without emitting.
        wifiScanning = false
        sendEvent("onWifiScanComplete", null)
        promise.resolve(null)
    }

    /**
     * On teardown it stops BLE, ends the WiFi chain and removes everything posted on this handler;
     * after shutdown the executor accepts no new tasks.
     */
    override fun invalidate() {
        stopBleScanInternal()
        wifiScanning = false
        handler.removeCallbacksAndMessages(null)
        executor.shutdown()
    }

    /**
     * Returns every record seen so far, each with its full history, in map iteration order.
     */
    @ReactMethod
    fun getBleDevices(promise: Promise) {
        val arr = Arguments.createArray()
        for (d in bleDevices.values) {
            arr.pushMap(buildBleMap(d))
        }
        promise.resolve(arr)
    }

    @ReactMethod
    fun getWifiNetworks(promise: Promise) {
        val arr = Arguments.createArray()
        for (n in wifiNetworks.values) {
            arr.pushMap(buildWifiMap(n))
        }
        promise.resolve(arr)
    }

    /**
     * Maps MHz to a channel number. 2437 gives (2437-2412)/5+1 = 6, 2484 gives 14, and 5200 gives
     * (5200-5180)/5+36 = 40. Frequencies outside both ranges give 0.
     */
    private fun freqToChannel(freq: Int): Int {
        return when {
            freq in 2412 until 2484 -> (freq - 2412) / 5 + 1
            freq == 2484 -> 14
            freq in 5160..5885 -> (freq - 5180) / 5 + 36
            else -> 0
        }
    }

    /**
     * Shortens base-form UUIDs to their 16-bit part, so "0000abcd-0000-1000-8000-00805f9b34fb"
     * becomes "0xABCD". The tail is matched in lowercase only, which fits UUID.toString output.
     * Any other string is returned unchanged.
     */
    private fun shortUuid(uuid: String): String {
        val m = Regex("^0000([0-9A-Fa-f]{4})-0000-1000-8000-00805f9b34fb$").find(uuid)
        return if (m != null) "0x${m.groupValues[1].uppercase()}" else uuid
    }

    /**
     * A null params map emits the event without data, as the completion events do.
     */
    private fun sendEvent(event: String, params: WritableMap?) {
        reactApplicationContext.getJSModule(RCTNativeAppEventEmitter::class.java)
            ?.emit(event, params)
    }
}
