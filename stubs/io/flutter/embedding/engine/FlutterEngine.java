// Stand-in for the Flutter engine's embedding, which no reachable registry serves: only what the app calls.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context, String[] arguments) {}

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Detaches every channel, so the Dart side reaches none of them any more. */
    public void destroy() {
        dartExecutor.getBinaryMessenger().handlers.clear();
    }
}
