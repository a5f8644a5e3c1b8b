/*
 * Tests NativeSensorModule with Robolectric's location and sensor shadows. It covers provider
 * checks, GPS updates and the cached fix, motion readings emitted as onSensorUpdate events, and
 * release of everything when the React context is destroyed. Fixes are delivered with
 * simulateLocation, and advance(0) then runs the main looper so they arrive before anything is
 * read.
 */
package com.zenrorio.netscan

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class NativeSensorTest {

  private val app = JsSide.app
  private val sensor: NativeSensorModule = JsSide.module("NativeSensor")
  private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
  private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

  /**
   * Every fix shares longitude, altitude, accuracy and speed, so tests vary only the provider, the
   * latitude and, when given, the bearing. elapsedRealtimeNanos is stamped from the test clock.
   */
  private fun fix(provider: String, lat: Double, bearing: Float? = null) = Location(provider).apply {
    latitude = lat
    longitude = 2.0
    altitude = 30.0
    accuracy = 5f
    speed = 1.5f
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    bearing?.let { this.bearing = it }
  }

  private fun current() = JsSide.call(sensor::getCurrentLocation).value as WritableMap

  private fun updates() = JsSide.events("onSensorUpdate").map { it as WritableMap }

  /**
   * Builds a reading from a new sensor of the given type and hands it to every registered
   * listener, including the module while motion updates run.
   */
  private fun send(type: Int, vararg values: Float) =
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
      ShadowSensor.newInstance(type), values).build())

  @Test
  fun gpsIsEnabledWhenEitherProviderIs() {
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    // isGpsEnabled is true when either the GPS or the network provider is on.
    assertEquals(false, JsSide.call(sensor::isGpsEnabled).value)
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    assertEquals(true, JsSide.call(sensor::isGpsEnabled).value)
  }

  @Test
  fun openLocationSettingsOpensLocationSettings() {
    sensor.openLocationSettings()
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun gpsUpdatesNeedPermissionAndRegisterEnabledProvidersSeededFromLastFix() {
    // Without any location permission the start is rejected; coarse location alone is then enough.
    assertEquals("NO_PERMISSION", JsSide.call { sensor.startGpsUpdates(1000.0, it) }.code)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 48.0))
    assertEquals(null, JsSide.call { sensor.startGpsUpdates(100.0, it) }.code)
    // Only enabled providers are registered, so the disabled GPS provider gets no request.
    assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    // A requested interval of 100 ms is registered as 250 ms.
    assertEquals(250L, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).single().intervalMillis)
    // Before any update arrives, the current location comes from the network provider's last known
    // fix.
    assertEquals(48.0, current()["latitude"])

    sensor.stopGpsUpdates()
    // Stopping removes the provider's request.
    assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())
  }

  @Test
  fun currentLocationIsTheCachedFix() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    JsSide.call { sensor.startGpsUpdates(1000.0, it) }
    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.5))
    JsSide.advance(0)
    val m = current()
    // The cached fix's fields, with accuracy reported as gpsAccuracy.
    assertEquals(listOf(51.5, 2.0, 30.0, 5.0, 1.5),
      listOf(m["latitude"], m["longitude"], m["altitude"], m["gpsAccuracy"], m["speed"]))
    // GPS updates alone emit no onSensorUpdate events.
    assertTrue(updates().isEmpty())
  }

  @Test
  fun motionUpdatesEmitReadingsWithHeadingUntilStopped() {
    for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)) {
      sensors.addSensor(ShadowSensor.newInstance(type))
    }
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    JsSide.call { sensor.startGpsUpdates(250.0, it) }
    assertEquals(null, JsSide.call { sensor.startMotionUpdates(50.0, it) }.code)
    // The module itself is registered as the sensor listener.
    assertTrue(sensors.hasListener(sensor))
    send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
    send(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f)
    assertEquals(listOf(0.0, 0.0, 9.81f.toDouble()), updates()[0].let { listOf(it["accelX"], it["accelY"], it["accelZ"]) })
    // With no magnetometer reading yet, heading is 0.
    assertEquals(0.0, updates()[1]["heading"])
    assertEquals(0.3f.toDouble(), updates()[1]["gyroZ"])
    // A field pointing east of a flat device: azimuth -90 degrees, wrapped to 270.
    send(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f)
    // The heading combines this field with the last accelerometer reading, gravity along z, and is
    // checked to within 0.01 degree.
    assertEquals(270.0, updates()[2]["heading"] as Double, 0.01)
    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 10.0, bearing = 45f))
    JsSide.advance(0)
    // A fix with a bearing emits an update whose heading is that bearing, along with the fix's
    // position.
    assertEquals(45.0, updates()[3]["heading"])
    assertEquals(10.0, updates()[3]["latitude"])

    sensor.stopMotionUpdates()
    assertFalse(sensors.hasListener(sensor))
    JsSide.advance(1000)
    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 11.0))
    JsSide.advance(0)
    assertEquals(11.0, current()["latitude"])
    // After motion updates stop, fixes still refresh the cached location but emit nothing, so the
    // update count stays at four.
    assertEquals(4, updates().size)
  }

  @Test
  fun destroyingTheReactContextReleasesSensorsAndLocation() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    JsSide.call { sensor.startGpsUpdates(1000.0, it) }
    JsSide.call { sensor.startMotionUpdates(50.0, it) }
    JsSide.host.destroy("reload", null)
    // Destroying the host's React context makes the module drop both its location request and its
    // sensor listener.
    assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    assertFalse(sensors.hasListener(sensor))
  }
}
