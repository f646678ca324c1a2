/*
 * Bridges the app's Flutter engine to the home-screen widget through a method channel named like
 * the one the widget provider opens. Every handled call only reads or writes WidgetPreferences,
 * which is how the app and the widget share instrument JSON, the Dart callback handle and the last
 * clicked item.
 */
package com.pritemex.cepfinans

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity(), MethodChannel.MethodCallHandler {
    
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pritemex.cepfinans/markets_widget")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "updateInstruments" -> {
                WidgetPreferences.saveInstruments(this, call.arguments as String)
                result.success(true)
            }
            "initialize" -> {
                // The handle is looked up later by MarketsWidgetProvider.initializeFlutter to
                // start a headless Dart entrypoint; a null argument returns before anything is
                // stored.
                val callbackHandle: Long = (call.arguments ?: return) as Long
                WidgetPreferences.saveCallbackHandle(this, callbackHandle)
                result.success(true)
            }
            "isOpenedFromWidget" -> {
                // The item is read and then cleared, so one widget click is reported to Dart only
                // once.
                val item = WidgetPreferences.getClickedItem(this)
                WidgetPreferences.saveClickedItem(this, null)
                result.success(item)
            }
        }
    }
}
