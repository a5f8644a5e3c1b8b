package com.zenrorio.netscan

import android.os.Looper
import android.os.SystemClock
import com.facebook.react.ReactHost
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Plays the JS side against the app that Robolectric started: modules by name, promises, events. */
object JsSide {

  val app: MainApplication
    get() = RuntimeEnvironment.getApplication() as MainApplication

  val host: ReactHost
    get() = app.reactHost

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = host.currentReactContext.getNativeModule(name) as T

  /** The data of every event of that name that reached the JS side, in order. */
  fun events(name: String): List<Any?> =
    host.currentReactContext.jsEvents.filter { it.first == name }.map { it.second }

  /** Calls a method with a JS promise and waits for it to settle, on whatever thread it does. */
  fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also(method).await()

  /** Moves the main looper's clock on, running what falls due. */
  fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Like call, then waits until the method's background thread has posted a delayed task. */
  fun callPosting(method: (Promise) -> Unit): JsPromise {
    val looper = shadowOf(Looper.getMainLooper())
    val before = maxOf(looper.lastScheduledTaskTime, Duration.ofMillis(SystemClock.uptimeMillis()))
    val promise = call(method)
    repeat(500) { if (looper.lastScheduledTaskTime > before) return promise; Thread.sleep(10) }
    return promise
  }
}

class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) {
    this.code = code
    settled.countDown()
  }

  fun await(): JsPromise = apply { check(settled.await(5, TimeUnit.SECONDS)) { "promise never settled" } }
}
