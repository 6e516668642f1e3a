// Stand-in for the Flutter engine's embedding, which no reachable registry serves: only what the app calls.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = provideFlutterEngine(this);
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public boolean shouldDestroyEngineWithHost() {
        return true;
    }

    @Override
    protected void onDestroy() {
        if (engine != null && shouldDestroyEngineWithHost()) engine.destroy();
        super.onDestroy();
    }
}
