// Stand-in for the Flutter engine's embedding, which no reachable registry serves: only what the app calls.
package io.flutter.embedding.engine;

import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public class FlutterShellArgs {
    private final List<String> arguments = new ArrayList<>();

    /** Each boolean extra that is true becomes --name. */
    public static FlutterShellArgs fromIntent(Intent intent) {
        FlutterShellArgs args = new FlutterShellArgs();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (Boolean.TRUE.equals(extras.get(key))) args.arguments.add("--" + key);
            }
        }
        return args;
    }

    public String[] toArray() {
        return arguments.toArray(new String[0]);
    }
}
