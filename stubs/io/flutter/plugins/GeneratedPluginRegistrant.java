// Stand-in for the registrant that Flutter's tool writes from the Dart app's plugins; none are
// known here.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {}
}
