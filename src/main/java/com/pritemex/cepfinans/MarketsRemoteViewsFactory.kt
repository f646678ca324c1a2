/*
 * Supplies the rows of the widget's market list, rebuilding them from the instrument JSON in
 * WidgetPreferences on creation and on every data-set change. loadInstruments fills the
 * instruments array and a parallel icons list of the same length, and getViewAt reads both by
 * position, so they are always reloaded together. Position 3 is reserved for an advert row whose
 * fill-in intent carries "ADVERT" instead of an instrument id.
 */
package com.pritemex.cepfinans

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.core.content.ContextCompat

import com.pritemex.cepfinans.models.Instrument

import java.io.File

class MarketsRemoteViewsFactory(
    private val context: Context,
    private val intent: Intent
) : RemoteViewsService.RemoteViewsFactory {

    private lateinit var instruments: Array<Instrument>
    private lateinit var icons: List<Bitmap?>

    init {
        Log.wtf(TAG, "MarketsRemoteViewsFactory start")
        Log.wtf(TAG, intent.action)
    }

    override fun onCreate() {
        loadInstruments()
        Log.e(TAG, "onCreate initialize instruments")
        Log.e(TAG, "instrumentList Size: " + instruments.size)
        
    }

    /**
     * Runs after the provider calls notifyAppWidgetViewDataChanged, so prices saved by
     * MarketsWidgetProvider.success are picked up here.
     */
    override fun onDataSetChanged() {
        Log.e(TAG, "onDataSetChanged initialize instruments")
        Log.e(TAG, "instrumentList Size: " + instruments.size)
        loadInstruments()
    }

    override fun onDestroy() {
        Log.w(TAG, "Destroy MarketWidgetService")
    }

    override fun getCount(): Int {
        return instruments.size
    }

    /**
     * Each row fills in only the item extra; the provider's pending intent template supplies the
     * click action and widget id.
     */
    override fun getViewAt(position: Int): RemoteViews {
        val intent = Intent()
        if (position == 3) {
            intent.putExtra("com.pritemex.widget.EXTRA_ITEM", "ADVERT")
            val advert = RemoteViews(context.packageName, R.layout.advert)
            advert.setOnClickFillInIntent(R.id.advert_info, intent)
            return advert
        } else {
            val instrument = instruments[position]
            val colorRes = if (instrument.isUp) R.color.green else R.color.red
            val color = ContextCompat.getColor(context, colorRes)
            intent.putExtra("com.pritemex.widget.EXTRA_ITEM", instrument.id)
            val views = RemoteViews(context.packageName, R.layout.instrument_box)
            views.setTextViewText(R.id.instrument_name, instrument.name)
            views.setTextViewText(R.id.instrument_last, instrument.last)
            views.setTextViewText(R.id.instrument_change, "%${instrument.change}")
            views.setTextViewText(R.id.instrument_symbol, instrument.symbol)
            views.setTextColor(R.id.instrument_change, color)
            views.setImageViewBitmap(R.id.instrument_image, icons[position])
            views.setOnClickFillInIntent(R.id.instrument_box, intent)
            return views
        }
    }

    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 3
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Bitmaps are decoded once per load rather than per getViewAt call; a null path gives a null
     * bitmap.
     */
    private fun loadIcon(instrument: Instrument): Bitmap? {
        return if (instrument.imagePath === null) null else BitmapFactory.decodeFile(File(instrument.imagePath).absolutePath)
    }

    private fun loadInstruments() {
        var instruments = WidgetPreferences.getInstruments(context)
        // An empty placeholder at index 3 is shown as the advert
        if (instruments.size >= 3) {
            // Inserting at 3 shifts the fourth instrument and later ones down by one, so 5
            // instruments become 6 rows with the originals at 0–2 and 4–5; with exactly 3 the
            // placeholder is appended. Lists shorter than 3 get no advert, and getCount then never
            // reaches position 3.
            instruments = instruments.toMutableList().apply {
                add(3, Instrument())
            }.toTypedArray()
        }
        this.instruments = instruments
        // Icons are mapped after the insertion so icons[position] stays aligned with
        // instruments[position].
        this.icons = this.instruments.map { loadIcon(it) }
    }

    companion object {
        private val TAG = this::class.java.simpleName
    }
}
