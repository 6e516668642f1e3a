/*
 * Connects the Flutter side to Android location, navigation and settings features through two
 * method channels and one event channel. The navigation channel checks a coordinate and label and
 * opens a chooser for a geo: view intent from the current activity. The location channel reports
 * permission state, asks for permissions, opens settings, and starts or stops
 * TerminalLocationService. permission() turns runtime grants, a stored "asked" flag and provider
 * state into one status string that several handlers compare against. The activity field gates
 * every action that needs a foreground screen, permissionReply holds one pending permission
 * answer, and emit delivers events, including default-network changes, to the current listener.
 */
package pl.garrenor.terminal

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class LocationBridge(val app: TerminalApplication, engine: FlutterEngine) : EventChannel.StreamHandler {
    val manager: LocationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var sink: EventChannel.EventSink? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only while a permission dialog started here is open; permissionResult answers it and
     * clears it.
     */
    private var permissionReply: MethodChannel.Result? = null
    /**
     * Written by MainActivity: set in onResume and cleared in onDestroy. Null means no screen to
     * launch from, so open, start and requestPermission refuse.
     */
    var activity: Activity? = null

    init {
        MethodChannel(engine.dartExecutor.binaryMessenger, "pl.garrenor.terminal/navigation")
            .setMethodCallHandler { call, result ->
                if (call.method != "open") return@setMethodCallHandler result.notImplemented()
                val lat = call.argument<Number>("latitude")?.toDouble()
                val lon = call.argument<Number>("longitude")?.toDouble()
                val label = call.argument<String>("label")
                // Rejects a missing, NaN, infinite or out-of-range coordinate, and a missing label
                // or one over 160 characters. For example, latitude 52.2 with longitude 200.0
                // fails the range check and returns INPUT.
                if (lat == null || lon == null || !lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0 || label == null || label.length > 160) {
                    return@setMethodCallHandler result.error("INPUT", "Invalid navigation target", null)
                }
                try {
                    // Spaces, '?', '&' and non-ASCII characters in the label are percent-encoded,
                    // so they cannot break the query part of the URI.
                    val encoded = Uri.encode(label)
                    // Example: 52.23, 21.01 with label "Base" gives
                    // geo:52.23,21.01?q=52.23,21.01(Base).
                    val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon($encoded)")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    val chooser = Intent.createChooser(intent, "OTWÓRZ NAWIGACJĘ")
                    // Launching from the activity needs no FLAG_ACTIVITY_NEW_TASK, unlike the
                    // settings launch below, which uses the application context.
                    if (activity == null) return@setMethodCallHandler result.error("FOREGROUND", "Open app first", null)
                    activity!!.startActivity(chooser)
                    result.success(null)
                } catch (e: Exception) {
                    // Any exception thrown while building or launching the intent is reported as
                    // NAVIGATION.
                    result.error("NAVIGATION", "No navigation application", null)
                }
            }
        // The bridge is its own stream handler, so onListen and onCancel below set and clear sink.
        EventChannel(engine.dartExecutor.binaryMessenger, "pl.garrenor.terminal/location_events").setStreamHandler(this)
        MethodChannel(engine.dartExecutor.binaryMessenger, "pl.garrenor.terminal/location").setMethodCallHandler { call, result ->
            when (call.method) {
                "permission" -> result.success(permission())
                "requestPermission" -> {
                    val currentActivity = activity
                    // Only one request can be pending. A second call while a reply is stored, or a
                    // call with no activity, gets "denied" at once instead of replacing the stored
                    // result.
                    if (currentActivity == null || permissionReply != null) return@setMethodCallHandler result.success("denied")
                    val current = permission()
                    // No dialog is shown when location is already usable. "disabled" also means a
                    // grant exists, because permission() checks grants before providers.
                    if (current in listOf("granted", "reduced", "disabled")) return@setMethodCallHandler result.success(current)
                    // Answered later from permissionResult()
                    permissionReply = result
                    // The answer returns through MainActivity.onRequestPermissionsResult to
                    // permissionResult, which acts only on code 44.
                    currentActivity.requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 44
                    )
                }
                "settings" -> {
                    // "disabled" means permission is held but both providers are off, so the
                    // location source screen opens. Every other status opens this app's details
                    // page.
                    val settingsIntent = if (permission() == "disabled") {
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    } else {
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${app.packageName}")
                        )
                    }
                    // NEW_TASK is required because the application context, not an activity,
                    // starts this screen.
                    app.startActivity(settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    result.success(null)
                }
                "start" -> {
                    // "disabled" is refused as well, so the service starts only with a grant and
                    // at least one provider on.
                    if (permission() !in listOf("granted", "reduced")) {
                        return@setMethodCallHandler result.error("PERMISSION", "Location unavailable", null)
                    }
                    if (activity == null) return@setMethodCallHandler result.error("FOREGROUND", "Open app before starting", null)
                    try {
                        // Missing arguments fall back to a 10 s interval and 10 m distance, and
                        // callsign may be null. Fractions are cut, so 30.7 seconds becomes 30.
                        val intent = Intent(app, TerminalLocationService::class.java)
                            .putExtra("callsign", call.argument<String>("callsign"))
                            .putExtra("interval", call.argument<Number>("locationIntervalSeconds")?.toLong() ?: 10L)
                            .putExtra("distance", call.argument<Number>("locationDistanceMeters")?.toFloat() ?: 10f)
                        app.startForegroundService(intent)
                        // On API 33 and later, notifications need a runtime grant. It is requested
                        // after the service starts, and permissionResult ignores its code 45, so
                        // nothing waits for the answer.
                        if (Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            activity?.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 45)
                        }
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("START", "Location service could not start", null)
                    }
                }
                "stop" -> {
                    // Stopping needs neither an activity nor a permission check.
                    app.stopService(Intent(app, TerminalLocationService::class.java))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gaining and losing the default network both send the same {"type":"network"} event with
        // no details.
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // These callbacks may run off the main thread, and emit moves delivery onto it.
            override fun onAvailable(network: Network) = emit(mapOf("type" to "network"))
            override fun onLost(network: Network) = emit(mapOf("type" to "network"))
        })
    }

    /**
     * Checks run in order: grants, then providers, then fine versus coarse. For example, coarse
     * only with GPS off and the network provider on gives "reduced".
     */
    fun permission(): String {
        val fine = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // With no activity, the rationale check yields null, not false, so the result stays
        // "denied" even after the user has blocked the request.
        if (!fine && !coarse) {
            val shared = app.getSharedPreferences("permission_state", Context.MODE_PRIVATE)
            val asked = shared.getBoolean("asked", false)
            // Asked before and no rationale offered any more: the user blocked the request
            return if (asked && activity?.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) == false) {
                "deniedForever"
            } else {
                "denied"
            }
        }
        val enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!enabled) return "disabled"
        return if (fine) "granted" else "reduced"
    }

    /**
     * Every permission result arrives here, and only code 44 is handled. "asked" is stored before
     * status is recomputed, so a refusal can already show as "deniedForever". Clearing the reply
     * lets the next request go through.
     */
    fun permissionResult(code: Int) {
        if (code != 44) return
        app.getSharedPreferences("permission_state", Context.MODE_PRIVATE)
            .edit().putBoolean("asked", true).apply()
        permissionReply?.success(permission())
        permissionReply = null
    }

    /**
     * sink is read when the posted block runs on the main thread, so events sent while no listener
     * is attached are dropped.
     */
    fun emit(value: Map<String, Any?>) { main.post { sink?.success(value) } }
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) { sink = events }
    override fun onCancel(arguments: Any?) { sink = null }
}
