/*
 * Creates a single FlutterEngine on first request and keeps it, with the LocationBridge bound to
 * it, for the life of the process.
 */
package pl.garrenor.terminal

import android.app.Application
import io.flutter.embedding.engine.FlutterEngine

class TerminalApplication : Application() {
    private var retainedEngine: FlutterEngine? = null
    /**
     * Assigned only by engine(), so reading it before the first engine() call throws.
     */
    lateinit var bridge: LocationBridge

    fun engine(arguments: Array<String>): FlutterEngine {
        val existing = retainedEngine
        // Later calls return the stored engine and ignore their arguments.
        if (existing != null) return existing
        val created = FlutterEngine(this, arguments)
        bridge = LocationBridge(this, created)
        retainedEngine = created
        return created
    }
}
