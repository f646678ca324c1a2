// Stand-in for Flutter's Android embedding: carries calls between the platform side and the Dart
// side of one engine, in process. The Dart side puts its handlers in `dart` and calls the
// platform's with invokePlatform, as Dart's MethodChannel.invokeMethod does.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class with both sides' handler maps in one process here; Flutter's BinaryMessenger is an
 * interface passing byte messages.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> platform = new HashMap<>();
    public final Map<String, MethodChannel.MethodCallHandler> dart = new HashMap<>();

    static void send(Map<String, MethodChannel.MethodCallHandler> side, String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = side.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Returns the platform's answer; an error or a missing handler throws, as in Dart. */
    public Object invokePlatform(String channel, String method, Object arguments) {
        Object[] answer = {null};
        send(platform, channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                answer[0] = result;
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                throw new IllegalStateException(errorCode + ": " + errorMessage);
            }

            public void notImplemented() {
                throw new UnsupportedOperationException(method);
            }
        });
        return answer[0];
    }
}
