/*
 * Test helpers for both ends of the widget. DartApp puts a fake Dart entrypoint under HANDLE into
 * the stubbed Flutter registries and keeps every engine that runs it. Launcher resets that shared
 * state and the provider's channel when it is built. It then adds widgets through Robolectric and
 * drives taps, the list factory and row clicks.
 */
package com.pritemex.cepfinans

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.function.Consumer

/** Plays the Dart app: its background entrypoint answers "updateInstruments" with `data`. */
object DartApp {
    const val CHANNEL = "com.pritemex.cepfinans/markets_widget"
    const val HANDLE = 42L
    var data: String? = null
    var calls = 0
    val engines = mutableListOf<BinaryMessenger>()

    fun registerBackgroundEntrypoint() {
        FlutterCallbackInformation.register(HANDLE, "widgetMain")
        // Runs once for each engine started on widgetMain; the messenger is kept so a test can
        // count engines whose Dart handlers are still set.
        DartExecutor.entrypoints["widgetMain"] = Consumer { messenger ->
            engines += messenger
            // call.method is never checked: every call on CHANNEL counts and answers with its
            // arguments as appWidgetId and the current data, which is null unless a test set it.
            messenger.dart[CHANNEL] = MethodChannel.MethodCallHandler { call, result ->
                calls++
                result.success(hashMapOf("appWidgetId" to call.arguments, "data" to data))
            }
        }
    }

    fun call(activity: MainActivity, method: String, arguments: Any?) =
        activity.flutterEngine.dartExecutor.binaryMessenger.invokePlatform(CHANNEL, method, arguments)
}

/** Plays the home screen, in a new process: the provider's channel to an earlier engine is gone. */
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(AppWidgetManager.getInstance(app))

    init {
        // set(null, null) only works on a static field; clearing it keeps a channel tied to an
        // earlier test's engine out of this one.
        MarketsWidgetProvider::class.java.getDeclaredField("channel").apply { isAccessible = true }.set(null, null)
        DartApp.calls = 0
        DartApp.engines.clear()
        DartApp.data = null
    }

    fun addWidget() = manager.createWidget(MarketsWidgetProvider::class.java, R.layout.markets_widget)

    fun widget(id: Int): View = manager.getViewFor(id)

    fun tap(id: Int, viewId: Int) {
        widget(id).findViewById<View>(viewId)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Builds a fresh service and factory on each call and runs onCreate, so they see the
     * preferences as now saved; pass one factory to rows to reuse it.
     */
    fun factory(id: Int) = Robolectric.setupService(MarketsWidgetService::class.java)
        .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).apply { onCreate() }

    /** The list's rows, drawn as collection items so that they keep their fill-in intents. */
    fun rows(id: Int, factory: RemoteViewsService.RemoteViewsFactory = factory(id)) = (0 until factory.count).map {
        factory.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, FrameLayout(app))
    }

    /** Sends the list's click template with the row's fill-in, as the home screen does. */
    fun tapRow(id: Int, row: View) {
        // getLaunchOptions(row).first is the fill-in intent that PendingIntent.send merges into
        // the list's template.
        val response = row.getTag(com.android.internal.R.id.fillInIntent) as RemoteViews.RemoteResponse
        (widget(id).findViewById<ListView>(R.id.market_list)!!.tag as PendingIntent).send(app, 0, response.getLaunchOptions(row).first)
        ShadowLooper.idleMainLooper()
    }
}
