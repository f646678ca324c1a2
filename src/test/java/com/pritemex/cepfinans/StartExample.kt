/*
 * Prints rather than asserts. It runs the app and the widget on the instruments file and prints
 * the rows after the widget is added and again after a refresh that answers with the same file. It
 * then prints what tapping rows 0 and 3 starts, with two isOpenedFromWidget answers after each
 * tap.
 */
package com.pritemex.cepfinans

import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The README's start: the app and its widget on the file that -Dinstruments names. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val app = RuntimeEnvironment.getApplication()

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)?.text

    private fun printRows(rows: List<View>) = rows.forEach { row ->
        val change = row.findViewById<TextView>(R.id.instrument_change)
        // Every colour other than green prints as red; on the advert row the colour is computed
        // but not printed.
        val colour = if (change?.currentTextColor == app.getColor(R.color.green)) "green" else "red"
        println(if (change == null) "  [${text(row, R.id.advert_info)}]"
            else "  ${text(row, R.id.instrument_symbol)}  ${text(row, R.id.instrument_name)}  ${text(row, R.id.instrument_last)}  ${change.text} ($colour)")
    }

    @Test
    fun start() {
        // Without -Dinstruments, getProperty gives null and File throws.
        val file = File(System.getProperty("instruments"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started")
        DartApp.registerBackgroundEntrypoint()
        println("initialize -> " + DartApp.call(activity, "initialize", DartApp.HANDLE))
        println("updateInstruments -> " + DartApp.call(activity, "updateInstruments", file.readText()))

        // Built after initialize and updateInstruments; its reset touches DartApp and the
        // provider's channel, not the saved preferences.
        val launcher = Launcher()
        val id = launcher.addWidget()
        println("Widget added, updated " + text(launcher.widget(id), R.id.last_update_date))
        val factory = launcher.factory(id)
        printRows(launcher.rows(id, factory))

        DartApp.data = file.readText()
        launcher.tap(id, R.id.refresh)
        // The factory is reused, so it rereads the saved list only through onDataSetChanged.
        factory.onDataSetChanged()
        println("Refresh tapped, updated " + text(launcher.widget(id), R.id.last_update_date))
        val rows = launcher.rows(id, factory)
        printRows(rows)

        // Row 3 exists only with three or more instruments, and it is then the advert.
        for (position in listOf(0, 3).filter { it < rows.size }) {
            launcher.tapRow(id, rows[position])
            val started = shadowOf(app).nextStartedActivity
            println("Row $position tapped -> ${started.component?.className ?: "${started.action} ${started.data}"}")
            repeat(2) { println("  isOpenedFromWidget -> " + DartApp.call(activity, "isOpenedFromWidget", null)) }
        }
    }
}
