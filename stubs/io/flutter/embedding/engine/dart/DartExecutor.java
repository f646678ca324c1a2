// Stand-in for Flutter's Android embedding: runs a Dart function, registered by name in
// `entrypoints` by whoever plays the Dart app, with this engine's messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class DartExecutor {
    public static final Map<String, Consumer<BinaryMessenger>> entrypoints = new HashMap<>();
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        entrypoints.getOrDefault(dartEntrypoint.dartEntrypointFunctionName, messenger -> {}).accept(binaryMessenger);
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        /**
         * pathToBundle is dropped, unlike Flutter, which loads the Dart code from it.
         */
        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
