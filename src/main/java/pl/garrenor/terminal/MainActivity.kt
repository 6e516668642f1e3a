/*
 * Shows the Flutter UI on the engine kept by TerminalApplication and keeps the bridge's activity
 * field pointing at the live screen. The engine outlives this activity, so a recreated activity
 * reuses both the engine and its bridge.
 */
package pl.garrenor.terminal

import android.content.Context
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs

class MainActivity : FlutterActivity() {
    override fun provideFlutterEngine(context: Context): FlutterEngine? =
        (application as TerminalApplication).engine(FlutterShellArgs.fromIntent(intent).toArray())
    override fun shouldDestroyEngineWithHost() = false

    override fun onResume() {
        super.onResume()
        (application as TerminalApplication).bridge.activity = this
    }

    override fun onDestroy() {
        val bridge = (application as TerminalApplication).bridge
        // The identity check keeps an older instance being destroyed from clearing a newer one
        // that onResume has already registered.
        if (bridge.activity === this) bridge.activity = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        code: Int,
        permissions: Array<String>,
        results: IntArray
    ) {
        // Every request code is forwarded, and the bridge filters them itself.
        super.onRequestPermissionsResult(code, permissions, results)
        (application as TerminalApplication).bridge.permissionResult(code)
    }
}
