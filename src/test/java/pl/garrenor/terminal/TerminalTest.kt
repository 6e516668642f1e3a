/*
 * Drives the app as the Dart side would, entirely inside Robolectric. The tests find each
 * channel's handler by name in the engine's messenger map and call it with a MethodCall and a
 * Reply that records every answer. They subscribe to the event channel with a sink that appends to
 * a list. Each test launches MainActivity first, because several calls need a live activity on the
 * bridge. Shadows grant permissions, switch providers, deliver locations and run the main looper.
 */
package pl.garrenor.terminal

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Plays the Dart side: each channel is reached through the engine's messenger. */
@RunWith(RobolectricTestRunner::class)
class TerminalTest {
    private val app get() = RuntimeEnvironment.getApplication() as TerminalApplication
    /**
     * The engine is looked up again each time; the start test shows repeated calls return the same
     * instance.
     */
    private val handlers get() = app.engine(arrayOf()).dartExecutor.binaryMessenger.handlers
    /**
     * The space in the label is what later turns into %20 in the geo URI.
     */
    private val target = mapOf("latitude" to 52.2, "longitude" to 21.0, "label" to "A B")

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Emitted events and simulated locations are posted to the main looper and reach a sink only
     * after this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun providers(on: Boolean) = listOf(GPS_PROVIDER, NETWORK_PROVIDER).forEach { shadowOf(app.bridge.manager).setProviderEnabled(it, on) }

    /** Success values, error codes and "notImplemented", in the order they are answered. */
    private class Reply : MethodChannel.Result {
        val answers = mutableListOf<Any?>()
        override fun success(result: Any?) { answers += result }
        /**
         * Only the code is kept, so an error is checked as a plain string such as "INPUT".
         */
        override fun error(code: String, message: String?, details: Any?) { answers += code }
        override fun notImplemented() { answers += "notImplemented" }
    }

    /**
     * A channel with no registered handler makes the cast fail, which also shows up as a test
     * error.
     */
    private fun call(channel: String, method: String, arguments: Map<String, Any?> = mapOf()) = Reply().also {
        (handlers["pl.garrenor.terminal/$channel"] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), it)
    }

    private val stream get() = handlers["pl.garrenor.terminal/location_events"] as EventChannel.StreamHandler

    private fun listen() = mutableListOf<Any?>().also { events -> stream.onListen(null) { events += it } }

    @Test
    fun start() {
        val first = launch()
        val engine = app.engine(arrayOf())
        // Exactly three channels are registered, two method channels and one event channel.
        assertEquals(setOf("navigation", "location", "location_events").map { "pl.garrenor.terminal/$it" }.toSet(), handlers.keys)
        assertSame(first.get(), app.bridge.activity)
        val second = launch()
        assertSame(engine, app.engine(arrayOf()))
        assertSame(second.get(), app.bridge.activity)
        // Destroying the older activity must leave the bridge on the newer one and keep all three
        // channels attached.
        first.pause().stop().destroy()
        assertSame(second.get(), app.bridge.activity)
        assertEquals(3, handlers.size)
    }

    @Test
    fun navigation() {
        val activity = launch()
        assertEquals(listOf(null), call("navigation", "open", target).answers)
        val chooser = shadowOf(activity.get()).nextStartedActivity
        assertEquals("OTWÓRZ NAWIGACJĘ", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("geo:52.2,21.0?q=52.2,21.0(A%20B)", view.dataString)
        // A latitude of 90.5 past the pole, a missing longitude, a missing label and a
        // 161-character label are each rejected.
        for (bad in listOf(target + ("latitude" to 90.5), target - "longitude", target - "label", target + ("label" to "x".repeat(161)))) {
            assertEquals(listOf("INPUT"), call("navigation", "open", bad).answers)
        }
        assertEquals(listOf("notImplemented"), call("navigation", "close").answers)
        activity.pause().stop().destroy()
        // With no activity left, the call cannot open the chooser and is answered with FOREGROUND.
        assertEquals(listOf("FOREGROUND"), call("navigation", "open", target).answers)
    }

    @Test
    fun permission() {
        launch()
        // The answer goes from denied to reduced with coarse only, then to granted with fine. It
        // becomes disabled once both providers are off, even though permission is granted.
        assertEquals(listOf("denied"), call("location", "permission").answers)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        assertEquals(listOf("reduced"), call("location", "permission").answers)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals(listOf("granted"), call("location", "permission").answers)
        providers(false)
        assertEquals(listOf("disabled"), call("location", "permission").answers)
    }

    @Test
    fun requestPermission() {
        val activity = launch()
        // This call is not answered yet. Its reply waits for the permission result carrying code
        // 44.
        val reply = call("location", "requestPermission")
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(44, request.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // A second request made while the first is pending is answered at once and does not
        // replace the first.
        assertEquals(listOf("denied"), call("location", "requestPermission").answers)
        activity.get().onRequestPermissionsResult(45, arrayOf(), intArrayOf())
        // A result with the other request code (45) leaves the waiting reply untouched.
        assertEquals(listOf<Any?>(), reply.answers)
        // Asked before, and the screen offers no rationale any more.
        activity.get().onRequestPermissionsResult(44, arrayOf(), intArrayOf())
        assertEquals(listOf("deniedForever"), reply.answers)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // Once coarse is granted, the answer comes without a new dialog, since the last request is
        // still the same object.
        assertEquals(listOf("reduced"), call("location", "requestPermission").answers)
        assertSame(request, shadowOf(activity.get()).lastRequestedPermission)
    }

    @Test
    fun settings() {
        launch()
        call("location", "settings")
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:pl.garrenor.terminal", details.dataString)
        // The intent must carry NEW_TASK, which an activity start from the application context
        // requires.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, details.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        providers(false)
        call("location", "settings")
        // Once permission is granted, disabled providers send the user to location source settings
        // instead of app details.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun startErrors() {
        val activity = launch()
        assertEquals(listOf("PERMISSION"), call("location", "start").answers)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // Coarse alone is enough to start. The call also asks for notification permission under
        // code 45.
        assertEquals(listOf(null), call("location", "start").answers)
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(45, request.requestCode)
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.pause().stop().destroy()
        assertEquals(listOf("FOREGROUND"), call("location", "start").answers)
    }

    @Test
    fun tracking() {
        launch()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val events = listen()
        call("location", "start", mapOf("callsign" to "SP5ABC", "locationIntervalSeconds" to 5, "locationDistanceMeters" to 20))
        // Robolectric only records the started intent, so the service is created and started here
        // by hand with that intent.
        val service = Robolectric.buildService(TerminalLocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("UDOSTĘPNIANIE LOKALIZACJI: SP5ABC", notification.extras.getString(Notification.EXTRA_TITLE))
        // Fine permission gives exactly one GPS request, carrying the 5 s and 20 m from the call's
        // arguments.
        val request = shadowOf(app.bridge.manager).getLocationRequests(GPS_PROVIDER).single()
        assertEquals(5000L, request.intervalMillis)
        assertEquals(20f, request.minUpdateDistanceMeters)
        val location = Location(GPS_PROVIDER).apply { latitude = 52.2; longitude = 21.0; accuracy = 4f; time = 1000L }
        shadowOf(app.bridge.manager).simulateLocation(location)
        idle()
        assertEquals(listOf(mapOf("type" to "location", "latitude" to 52.2, "longitude" to 21.0, "accuracy" to 4f, "time" to 1000L)), events)
        call("location", "stop")
        assertEquals(TerminalLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // The new fix lies 0.8 degrees and 60 s beyond the first, well past the request's 20 m and
        // 5 s. The count can therefore only stay at 1 because onDestroy removed the listener.
        shadowOf(app.bridge.manager).simulateLocation(Location(location).apply { latitude = 53.0; elapsedRealtimeNanos = 60_000_000_000L })
        idle()
        assertEquals(1, events.size)
    }

    @Test
    fun networkEvents() {
        launch()
        val events = listen()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The app registers exactly one connectivity callback while the activity is up.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        callback.onAvailable(network)
        callback.onLost(network)
        idle()
        // onAvailable and onLost both produce the same bare network event.
        assertEquals(listOf(mapOf("type" to "network"), mapOf("type" to "network")), events)
        // After cancel, the callback still fires but nothing reaches the old sink.
        stream.onCancel(null)
        callback.onAvailable(network)
        idle()
        assertEquals(2, events.size)
    }
}
