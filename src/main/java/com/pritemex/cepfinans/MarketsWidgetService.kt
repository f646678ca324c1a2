/*
 * Hands the widget's list a new MarketsRemoteViewsFactory for each bound intent, built from the
 * application context and that intent.
 */
package com.pritemex.cepfinans

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Serves the widget's market_list: each bound intent gets its own factory.
 */
class MarketsWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return MarketsRemoteViewsFactory(applicationContext, intent)
    }
}
