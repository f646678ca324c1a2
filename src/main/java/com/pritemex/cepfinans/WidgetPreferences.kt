/*
 * Each accessor opens the same private SharedPreferences file and reads or writes one key. Writes
 * use apply, so later reads in this process see them at once while the disk write finishes in the
 * background.
 */
package com.pritemex.cepfinans

import android.content.Context

import com.google.gson.Gson
import com.pritemex.cepfinans.models.Instrument

/**
 * What the app and the widget share: the instruments, the Dart callback handle and the item
 * clicked last in the widget.
 */
object WidgetPreferences {

    private fun preferences(context: Context) = context.getSharedPreferences("markets_widget", Context.MODE_PRIVATE)

    fun saveInstruments(context: Context, json: String) = preferences(context).edit().putString("instruments", json).apply()

    /**
     * Gson parses the stored JSON array; when nothing was saved, the default "[]" gives an empty
     * array rather than null.
     */
    fun getInstruments(context: Context): Array<Instrument> =
        Gson().fromJson(preferences(context).getString("instruments", "[]"), Array<Instrument>::class.java)

    fun saveCallbackHandle(context: Context, callbackHandle: Long) = preferences(context).edit().putLong("callback_handle", callbackHandle).apply()

    /**
     * Gives -1 when no handle was ever saved, so callers can tell a missing handle from a stored
     * one.
     */
    fun getCallbackHandle(context: Context) = preferences(context).getLong("callback_handle", -1L)

    // A null item clears it.
    fun saveClickedItem(context: Context, item: String?) = preferences(context).edit().putString("clicked_item", item).apply()

    fun getClickedItem(context: Context) = preferences(context).getString("clicked_item", null)
}
