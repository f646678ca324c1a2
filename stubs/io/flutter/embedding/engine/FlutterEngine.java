// Stand-in for Flutter's Android embedding: an engine is its Dart executor.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Context unused; Flutter's engine starts native code here.
     */
    public FlutterEngine(Context context) {}

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Stops the Dart side: its handlers go. */
    public void destroy() {
        dartExecutor.getBinaryMessenger().dart.clear();
    }
}
