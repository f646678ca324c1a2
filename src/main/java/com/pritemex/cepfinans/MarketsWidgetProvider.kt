/*
 * Drives the home-screen market widget: it draws the widget frame, starts a headless Flutter
 * engine to fetch instrument data, and handles refresh and item-click broadcasts. onUpdate and the
 * refresh broadcast run initializeFlutter and then invoke "updateInstruments" with the widget id,
 * passing this provider as the MethodChannel.Result; the Dart reply arrives in success, which
 * stores the JSON, redraws and notifies the list so MarketsRemoteViewsFactory reloads. The
 * lateinit context and appWidgetManager fields must be set before any other method uses them,
 * while engine and channel live in the companion and are shared across provider instances.
 */
package com.pritemex.cepfinans

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import io.flutter.view.FlutterCallbackInformation
import io.flutter.view.FlutterMain

import java.text.DateFormat
import java.util.Calendar
import java.util.HashMap

class MarketsWidgetProvider : AppWidgetProvider() ,  MethodChannel.Result{

    private lateinit var context: Context
    private lateinit var appWidgetManager: AppWidgetManager
    
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.e(TAG, "onUpdate")
        this.context = context
        this.appWidgetManager = appWidgetManager
        initializeFlutter()
        Log.e(TAG, "onUpdate")
        // invokeMethod is asynchronous, so updateWidget first draws from the data already stored
        // and success redraws once Dart answers; when channel is null only stored data is shown.
        for (id: Int in appWidgetIds) {
            channel?.invokeMethod("updateInstruments", id, this)
            updateWidget(id)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // AppWidgetProvider's onReceive dispatches the standard widget broadcasts to onUpdate,
        // onEnabled and the others, which set the fields themselves; the custom actions below are
        // handled afterwards.
        super.onReceive(context, intent)
        Log.wtf(TAG, "onReceive called.")
        Log.wtf(TAG, intent?.action)
        if (context !== null) {
            this.context = context
            this.appWidgetManager = AppWidgetManager.getInstance(context)
        }
        intent ?: return

        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        when (intent.action) {
            "com.pritemex.widget.REFRESH_INSTRUMENTS" -> {
                initializeFlutter()
                // No redraw happens here; the widget changes only when the reply reaches success.
                channel?.invokeMethod("updateInstruments", id, this)
            }
            "com.pritemex.widget.CLICK_INSTRUMENT" -> {
                val item = intent.getStringExtra("com.pritemex.widget.EXTRA_ITEM")
                val jumpIntent: Intent

                if (item == "ADVERT") {
                    jumpIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://advertiser.example/lp/kolay-yatirim/?A=AFFILIATE_ID&SubAffiliateID=SUB_AFFILIATE_ID"))
                } else {
                    // Stored so MainActivity can hand it to Dart through "isOpenedFromWidget" once
                    // it starts.
                    context?.let { WidgetPreferences.saveClickedItem(it, item) }
                    jumpIntent = Intent(context, MainActivity::class.java)
                }

                // NEW_TASK is required when starting an activity from a non-activity context;
                // CLEAR_TASK drops the app's existing task so the launch starts fresh.
                jumpIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context?.startActivity(jumpIntent)
            }
        }

    }

    override fun onEnabled(context: Context?) {
        Log.e(TAG, "onEnabled")
        if (context != null) {
            this.context = context
            this.appWidgetManager = AppWidgetManager.getInstance(context)
            initializeFlutter()
        }
        super.onEnabled(context)
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        Log.e(TAG, "onDeleted")
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        Log.e(TAG, "onDisabled")
    }

    private fun initializeFlutter() {
        Log.d(TAG, "initialize flutter")
        try {
            FlutterMain.startInitialization(context)
            FlutterMain.ensureInitializationComplete(context, arrayOfNulls(0))

            val callbackHandle = WidgetPreferences.getCallbackHandle(context)
            // Without a handle stored by MainActivity's "initialize" call there is no entrypoint
            // to run, so the method returns and channel keeps whatever it held before.
            if (callbackHandle == -1L) {
                Log.w(TAG, "Couldn't update widget because there is no handle stored!")
                return
            }

            val callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
            val callbackName = callbackInfo.callbackName
            val applicationContext = context.applicationContext
            // A new engine runs the stored callback on every call; the previous one is destroyed,
            // and the shared channel below is replaced so that later calls reach the newest engine.
            engine?.destroy()
            val flutterEngine = FlutterEngine(applicationContext)
            engine = flutterEngine
            // The entrypoint is the Dart function named by the stored callback, loaded from the
            // app bundle instead of the default main.
            val dartEntrypoint = DartExecutor.DartEntrypoint(FlutterMain.findAppBundlePath(), callbackName)
            flutterEngine.dartExecutor.executeDartEntrypoint(dartEntrypoint)

            GeneratedPluginRegistrant.registerWith(flutterEngine)

            channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pritemex.cepfinans/markets_widget")
            channel?.setMethodCallHandler { call, result -> handleMethodCall(this, call, result) }
            
            Log.e(TAG, "initializeFlutter is finished.")
        } catch (e: Exception) {
            Log.wtf(TAG, e)
        }
    }

    override fun success(result: Any?) {
        Log.d(TAG, "Method Channel Success: " + result)
        @Suppress("UNCHECKED_CAST")
        val data = result as HashMap<String, *>
        val appWidgetId = data["appWidgetId"] as Int
        val jsonMarkets = data["data"] as String? ?: return

        WidgetPreferences.saveInstruments(context, jsonMarkets)
        updateWidget(appWidgetId)
        // Notifying every instance of this provider, not just appWidgetId, makes each list call
        // onDataSetChanged and reload the shared stored instruments.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(ComponentName(context, MarketsWidgetProvider::class.java)), R.id.market_list)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        Log.e(TAG, "onError $errorCode")
        Log.e(TAG, "errorMessage: $errorMessage")
        Log.e(TAG, errorDetails.toString())
    }

    override fun notImplemented() {
        Log.e(TAG, "notImplemented")
    }
        
    private fun updateWidget(appWidgetId: Int) {
        // Setting the data URI to the intent's own URI form makes intents for different widget ids
        // unequal under Intent.filterEquals, so each widget gets its own list adapter and its own
        // PendingIntents although all use request code 0; FLAG_UPDATE_CURRENT then refreshes
        // extras on an existing match.
        val serviceIntent = Intent(context, MarketsWidgetService::class.java)
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        serviceIntent.data =  Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))

        val clickIntent = Intent(context, MarketsWidgetProvider::class.java)
        clickIntent.action = "com.pritemex.widget.CLICK_INSTRUMENT"
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        clickIntent.data = Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME))
        val clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val refreshIntent = Intent(context, MarketsWidgetProvider::class.java)
        refreshIntent.action = "com.pritemex.widget.REFRESH_INSTRUMENTS"
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        refreshIntent.data = Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME))
        val refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The timestamp records when this frame was drawn, in the default locale's date-time
        // format, not when prices were fetched.
        val formattedNow = DateFormat.getDateTimeInstance().format(Calendar.getInstance().time)

        val views = RemoteViews(context.packageName, R.layout.markets_widget)
        views.setRemoteAdapter(R.id.market_list, serviceIntent)
        views.setOnClickPendingIntent(R.id.refresh, refreshPendingIntent)
        // The template carries the CLICK_INSTRUMENT action and widget id, and each row's fill-in
        // intent adds the item extra that onReceive branches on.
        views.setPendingIntentTemplate(R.id.market_list, clickPendingIntent)
        views.setTextViewText(R.id.last_update_date, formattedNow)
        Log.wtf(TAG, formattedNow)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    companion object {
        private var channel: MethodChannel? = null
        private var engine: FlutterEngine? = null
        private val TAG = this::class.java.simpleName
        /**
         * Serves calls Dart makes on the headless engine's channel; only "updateInstruments" is
         * acted on, saving its string argument through the provider's context without redrawing.
         */
        private fun handleMethodCall(provider: MarketsWidgetProvider, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "updateInstruments" -> {
                    WidgetPreferences.saveInstruments(provider.context, call.arguments as String)
                }
            }
        }
    }
}
