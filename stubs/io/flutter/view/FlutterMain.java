// Stand-in for Flutter's Android embedding: there is no native engine or asset bundle to load.
package io.flutter.view;

import android.content.Context;

public class FlutterMain {
    public static void startInitialization(Context applicationContext) {}

    public static void ensureInitializationComplete(Context applicationContext, String[] args) {}

    public static String findAppBundlePath() {
        return "flutter_assets";
    }
}
