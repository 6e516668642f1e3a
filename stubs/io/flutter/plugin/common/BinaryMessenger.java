// Stand-in for the Flutter engine's embedding, which no reachable registry serves: only what the app calls.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Keeps each channel's handler by channel name, where the Dart side (a test) looks it up. */
public class BinaryMessenger {
    public final Map<String, Object> handlers = new HashMap<>();
}
