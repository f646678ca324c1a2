/*
 * Robolectric tests that drive the widget as the home screen and the Dart app would. Instruments
 * are saved either directly or through MainActivity's channel, the widget is added and tapped
 * through Launcher, and rows come from the list factory. Each test's new Launcher resets DartApp's
 * shared state before the entrypoint is registered.
 */
package com.pritemex.cepfinans

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarketsWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launcher = Launcher().also { DartApp.registerBackgroundEntrypoint() }

    /**
     * Item n has id In, symbol Sn, change n and isUp for odd n, so json(2) gives S1 up and S2
     * down.
     */
    private fun json(count: Int) = (1..count).joinToString(",", "[", "]") {
        """{"id": "I$it", "symbol": "S$it", "change": "$it", "isUp": ${it % 2 == 1}}"""
    }

    private fun texts(viewId: Int, views: List<View>) = views.map { it.findViewById<TextView>(viewId)?.text?.toString() }

    private fun symbols(id: Int) = texts(R.id.instrument_symbol, launcher.rows(id))

    private fun updated(id: Int) = texts(R.id.last_update_date, listOf(launcher.widget(id))).single()

    @Test
    fun appChannelFeedsTheWidget() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(true, DartApp.call(activity, "initialize", DartApp.HANDLE))
        assertEquals(true, DartApp.call(activity, "updateInstruments", json(2)))

        val id = launcher.addWidget()
        // Adding the widget ran the entrypoint once, with the handle that initialize saved; its
        // answer has null data, so the list keeps what updateInstruments saved.
        assertEquals(1, DartApp.calls)
        assertEquals(listOf("S1", "S2"), symbols(id))
    }

    @Test
    fun rowsShowTheSavedInstrumentsWithAnAdvertAtIndexThree() {
        WidgetPreferences.saveInstruments(app, json(4))
        val id = launcher.addWidget()
        assertNotEquals("", updated(id))

        val rows = launcher.rows(id)
        // Four instruments give five rows: the advert goes in at index 3, which has no symbol
        // view, and S4 moves to index 4.
        assertEquals(listOf("S1", "S2", "S3", null, "S4"), texts(R.id.instrument_symbol, rows))
        assertEquals("Advert", texts(R.id.advert_info, rows)[3])
        // The change is shown with a % prefix, so "1" becomes "%1".
        assertEquals(listOf("%1", "%2"), texts(R.id.instrument_change, rows.take(2)))
        val colours = rows.take(2).map { it.findViewById<TextView>(R.id.instrument_change)!!.currentTextColor }
        // I1 is up, so it is green; I2 is down, so it is red.
        assertEquals(listOf(app.getColor(R.color.green), app.getColor(R.color.red)), colours)

        WidgetPreferences.saveInstruments(app, json(3))
        // Three instruments still end with the advert as a fourth row; two leave no index 3, so no
        // advert is added.
        assertEquals(listOf("S1", "S2", "S3", null), symbols(id))
        WidgetPreferences.saveInstruments(app, json(2))
        assertEquals(listOf("S1", "S2"), symbols(id))
    }

    @Test
    fun refreshShowsWhatTheDartEntrypointAnswers() {
        WidgetPreferences.saveCallbackHandle(app, DartApp.HANDLE)
        WidgetPreferences.saveInstruments(app, json(1))
        val id = launcher.addWidget()
        assertEquals(1, DartApp.calls)
        assertEquals("an answer with no data", listOf("S1"), symbols(id))

        DartApp.data = json(2)
        launcher.tap(id, R.id.refresh)
        assertEquals(2, DartApp.calls)
        assertEquals(listOf("S1", "S2"), symbols(id))
        // However many engines the two updates started, only one still holds Dart handlers
        // afterwards.
        assertEquals("engines still running", 1, DartApp.engines.count { it.dart.isNotEmpty() })
    }

    @Test
    fun withNoHandleRefreshCallsNothingAndDrawsTheSavedList() {
        WidgetPreferences.saveInstruments(app, json(1))
        DartApp.data = json(2)
        val id = launcher.addWidget()
        launcher.tap(id, R.id.refresh)
        // data was set, so a call would show two rows; with no handle saved nothing is called, yet
        // the widget is still redrawn with a stamp.
        assertEquals(0, DartApp.calls)
        assertNotEquals("", updated(id))
        assertEquals(listOf("S1"), symbols(id))
    }

    @Test
    fun rowClicksOpenTheAppOnceOrTheAdvert() {
        WidgetPreferences.saveInstruments(app, json(3))
        val id = launcher.addWidget()
        val rows = launcher.rows(id)

        // With three instruments, index 3 is the advert row.
        launcher.tapRow(id, rows[3])
        val advert = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, advert.action)
        assertEquals("advertiser.example", advert.data!!.host)
        assertNull(WidgetPreferences.getClickedItem(app))

        launcher.tapRow(id, rows[1])
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertEquals("I2", DartApp.call(activity, "isOpenedFromWidget", null))
        // A second query gives null, so the app is handed the clicked item only once.
        assertNull(DartApp.call(activity, "isOpenedFromWidget", null))
    }
}
