// Stand-in for Flutter's Android embedding: the names of the Dart callbacks registered by handle.
package io.flutter.view;

import java.util.HashMap;
import java.util.Map;

public class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> callbacks = new HashMap<>();
    public final String callbackName;

    private FlutterCallbackInformation(String callbackName) {
        this.callbackName = callbackName;
    }

    public static void register(long handle, String callbackName) {
        callbacks.put(handle, new FlutterCallbackInformation(callbackName));
    }

    /**
     * Reads only what register stored; Flutter asks its native engine.
     */
    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return callbacks.get(handle);
    }
}
