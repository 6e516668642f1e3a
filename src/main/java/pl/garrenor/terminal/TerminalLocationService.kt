/*
 * Runs location sharing as a foreground service and forwards each fix to the Dart side through the
 * application's bridge. Every start command rebuilds the ongoing notification and re-registers
 * this same listener with the bridge's LocationManager under the current interval and distance.
 * Each fix becomes a map passed to bridge.emit, and onDestroy removes the listener from every
 * provider it was registered with.
 */
package pl.garrenor.terminal

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper

/**
 * Foreground service started by LocationBridge: sends each location on location_events until it
 * is stopped. A repeated start updates the request of the same listener.
 */
class TerminalLocationService : Service(), LocationListener {
    /**
     * Looked up from the application on each use, so the service holds no reference of its own.
     * The application must be a TerminalApplication or the cast throws.
     */
    private val bridge get() = (application as TerminalApplication).bridge

    /**
     * Binding is refused; the service only runs through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra or a null intent gives null, and the title then shows no suffix.
        val callsign = intent?.getStringExtra("callsign")
        // The interval is in seconds and falls back to 10 when the intent or the extra is missing.
        val interval = intent?.getLongExtra("interval", 10L) ?: 10L
        val distance = intent?.getFloatExtra("distance", 10f) ?: 10f
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel("location", "LOKALIZACJA", NotificationManager.IMPORTANCE_LOW)
        )
        // Reusing id 1 on a repeated start replaces the shown notification instead of adding a
        // second one.
        val notification = Notification.Builder(this, "location")
            .setSmallIcon(R.drawable.ic_terminal_location)
            .setContentTitle(if (callsign == null) "UDOSTĘPNIANIE LOKALIZACJI" else "UDOSTĘPNIANIE LOKALIZACJI: $callsign")
            .setOngoing(true)
            .build()
        startForeground(1, notification)
        // GPS needs fine location; NETWORK works with coarse alone.
        val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val providers = if (fine) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER) else listOf(LocationManager.NETWORK_PROVIDER)
        for (provider in providers) {
            // The seconds become milliseconds here, so 5 gives 5000 ms. Callbacks run on the main
            // looper, and registering the same listener again for a provider replaces its earlier
            // request.
            bridge.manager.requestLocationUpdates(provider, interval * 1000, distance, this, Looper.getMainLooper())
        }
        // Not restarted by the system: the bridge exists only once the engine does.
        return START_NOT_STICKY
    }

    /**
     * Accuracy stays a Float in metres and time is the fix's epoch milliseconds, so the Dart side
     * receives those exact types.
     */
    override fun onLocationChanged(location: Location) = bridge.emit(
        mapOf(
            "type" to "location",
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "accuracy" to location.accuracy,
            "time" to location.time
        )
    )

    override fun onDestroy() {
        // A single call with this listener drops its requests on every provider.
        bridge.manager.removeUpdates(this)
        super.onDestroy()
    }
}
