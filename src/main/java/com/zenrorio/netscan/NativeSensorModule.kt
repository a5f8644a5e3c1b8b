/*
 * Caches the latest location fix and the accelerometer, gyroscope and magnetometer readings in
 * fields, and pushes a snapshot of all of them to JS as an onSensorUpdate event whenever a sensor
 * or location callback arrives. Events are sent only while motion updates are running, so location
 * fixes alone produce no events; getCurrentLocation returns the same snapshot on demand. Heading
 * is computed from the accelerometer and magnetometer, but a fix with a bearing overwrites it
 * until the next sensor event recomputes it. The module itself is the listener for both location
 * and sensors, and invalidate removes both.
 */
package com.zenrorio.netscan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.RCTNativeAppEventEmitter

/**
 * "NativeSensor" — streams GPS fix + device heading/motion to JS via
 * RCTNativeAppEventEmitter ("onSensorUpdate").
 *
 * Location uses the platform LocationManager (no Play Services dependency).
 * Location permission must already be granted; startGpsUpdates rejects
 * otherwise.
 *
 * Heading: derived from accel+mag, or taken from the GPS bearing when a fix
 * carries one.
 */
class NativeSensorModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), SensorEventListener, LocationListener {

  override fun getName(): String = "NativeSensor"

  private val sensorManager =
    reactContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private val locationManager =
    reactContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  private var running = false
  /**
   * Also passed to requestLocationUpdates as the minimum time between location updates.
   */
  private var gpsIntervalMs = 1000L

  // cached GPS fix
  private var latitude = 0.0
  /**
   * Until the first fix these stay zero, so a snapshot taken before any fix reports latitude and
   * longitude 0.0.
   */
  private var longitude = 0.0
  private var altitude = 0.0
  private var accuracy = 0f
  private var speed = 0f
  private var heading = 0f

  // cached sensors
  private var accel = floatArrayOf(0f, 0f, 0f)
  private var gyro = floatArrayOf(0f, 0f, 0f)
  private var mag = floatArrayOf(0f, 0f, 0f)
  private var haveOrientation = false
  /**
   * These start as zeros, so getRotationMatrix returns false and heading is not derived until both
   * an accelerometer and a magnetometer event have arrived.
   */
  private val gravity = FloatArray(3)
  private val geomagnetic = FloatArray(3)
  private val rotationMatrix = FloatArray(9)
  private val orientation = FloatArray(3)

  @ReactMethod
  fun isGpsEnabled(promise: Promise) {
    // Location counts as enabled if either the GPS or the network provider is on; any exception
    // reports false.
    val enabled = try {
      locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
      locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) { false }
    promise.resolve(enabled)
  }

  @ReactMethod
  fun openLocationSettings() {
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try { reactApplicationContext.startActivity(intent) } catch (e: Exception) {}
  }

  private fun hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(reactApplicationContext,
      Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
    ContextCompat.checkSelfPermission(reactApplicationContext,
      Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

  @ReactMethod
  fun startGpsUpdates(intervalMs: Double, promise: Promise) {
    // Clamped before the permission check, so the stored interval changes even when the call is
    // rejected; fractions are truncated, and 100 becomes 250 ms.
    gpsIntervalMs = intervalMs.toLong().coerceAtLeast(250L)
    if (!hasLocationPermission()) {
      promise.reject("NO_PERMISSION", "Location permission not granted")
      return
    }
    try {
      // Each enabled provider is registered with the same listener, so fixes from both arrive
      // through onLocationChanged and the latest one wins; if neither is enabled nothing is
      // registered and the promise still resolves.
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER, gpsIntervalMs, 0f, this, LooperHolder.looper)
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        locationManager.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER, gpsIntervalMs, 0f, this, LooperHolder.looper)
      // seed with last known fix so the screen isn't blank until the first update
      val last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
      // Seeding goes through onLocationChanged, so it updates the cache and emits only if motion
      // updates are running.
      last?.let { onLocationChanged(it) }
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("GPS_FAILED", e.message)
    }
  }

  @ReactMethod
  fun stopGpsUpdates() {
    try { locationManager.removeUpdates(this) } catch (e: Exception) {}
  }

  @ReactMethod
  fun startMotionUpdates(intervalMs: Double, promise: Promise) {
    // registerListener takes the sampling period in microseconds
    val us = (intervalMs.toLong().coerceAtLeast(20L) * 1000).toInt()
    try {
      // Clears earlier registrations for this listener so a repeated call re-registers the sensors
      // with the new period.
      sensorManager.unregisterListener(this)
      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), us)
      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), us)
      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), us)
      // running gates emit(), so location events reach JS only once this is set.
      running = true
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("SENSOR_FAILED", e.message)
    }
  }

  @ReactMethod
  fun stopMotionUpdates() {
    sensorManager.unregisterListener(this)
    running = false
  }

  /**
   * Runs when the React instance is torn down, removing both sensor and location listeners.
   */
  override fun invalidate() {
    stopMotionUpdates()
    stopGpsUpdates()
  }

  @ReactMethod
  fun getCurrentLocation(promise: Promise) {
    // Returns the cached values, not a fresh fix, so it also answers while updates are stopped.
    promise.resolve(buildMap())
  }

  private fun buildMap(): WritableMap {
    val m = Arguments.createMap()
    m.putDouble("latitude", latitude)
    m.putDouble("longitude", longitude)
    m.putDouble("altitude", altitude)
    m.putDouble("gpsAccuracy", accuracy.toDouble())
    m.putDouble("heading", heading.toDouble())
    m.putDouble("speed", speed.toDouble())
    m.putDouble("accelX", accel[0].toDouble())
    m.putDouble("accelY", accel[1].toDouble())
    m.putDouble("accelZ", accel[2].toDouble())
    m.putDouble("gyroX", gyro[0].toDouble())
    m.putDouble("gyroY", gyro[1].toDouble())
    m.putDouble("gyroZ", gyro[2].toDouble())
    m.putDouble("magX", mag[0].toDouble())
    m.putDouble("magY", mag[1].toDouble())
    m.putDouble("magZ", mag[2].toDouble())
    // The time of building the map, not of the sensor event or location fix.
    m.putDouble("timestamp", System.currentTimeMillis().toDouble())
    return m
  }

  private fun emit() {
    if (!running) return
    val map = buildMap()
    reactApplicationContext
      .getJSModule(RCTNativeAppEventEmitter::class.java)
      ?.emit("onSensorUpdate", map)
  }

  // --- SensorEventListener ---
  override fun onSensorChanged(event: SensorEvent) {
    when (event.sensor.type) {
      // Values are cloned because the event's array may be reused; gravity and geomagnetic keep
      // separate copies for the heading calculation.
      Sensor.TYPE_ACCELEROMETER -> { accel = event.values.clone(); gravity[0] = event.values[0]; gravity[1] = event.values[1]; gravity[2] = event.values[2] }
      Sensor.TYPE_MAGNETIC_FIELD -> { mag = event.values.clone(); geomagnetic[0] = event.values[0]; geomagnetic[1] = event.values[1]; geomagnetic[2] = event.values[2] }
      Sensor.TYPE_GYROSCOPE -> { gyro = event.values.clone() }
    }
    // derive heading from accel+mag (tilt-compensated)
    if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
      haveOrientation = true
      // orientation[0] is the azimuth in radians from -pi to pi; converting to degrees and adding
      // 360 to negatives maps it into 0 to 360, so -90 becomes 270.
      SensorManager.getOrientation(rotationMatrix, orientation)
      var az = Math.toDegrees(orientation[0].toDouble()).toFloat()
      if (az < 0) az += 360f
      heading = az
    }
    // Every sensor event, gyroscope ones included, triggers an emit, so the event rate follows the
    // combined rate of all three sensors.
    emit()
  }
  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

  // --- LocationListener ---
  override fun onLocationChanged(location: Location) {
    latitude = location.latitude
    longitude = location.longitude
    altitude = location.altitude
    accuracy = location.accuracy
    speed = location.speed
    // A fix with a bearing replaces the compass heading until the next sensor event with a valid
    // rotation matrix.
    if (location.hasBearing()) heading = location.bearing
    emit()
  }
  override fun onProviderEnabled(provider: String) {}
  override fun onProviderDisabled(provider: String) {}
  @Deprecated("Deprecated in LocationListener") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

  /**
   * Location callbacks are delivered on the main looper.
   */
  private object LooperHolder {
    val looper: android.os.Looper = android.os.Looper.getMainLooper()
  }
}
