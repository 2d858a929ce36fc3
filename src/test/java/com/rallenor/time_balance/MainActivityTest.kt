/*
 * Drives widget taps end to end. Each test draws a widget, clicks its views, reads the activity
 * intent that Robolectric recorded and opens MainActivity with that intent. It then checks the
 * stored snapshot and the redrawn widget. All seeding goes through TestData's helpers, which write
 * snapshots and bindings into the shared preferences.
 */
package com.rallenor.time_balance

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Taps a view of a drawn widget and returns what it starts. */
    private fun tap(widget: View, id: Int): Intent {
        widget.findViewById<View>(id).performClick()
        // nextStartedActivity pops the recorded start, so each tap has to be read right after its
        // click.
        return shadowOf(context).nextStartedActivity
    }

    private fun open(intent: Intent): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun widgetTapsOpenMainActivity() {
        putSnapshot("1")
        putSnapshot("2", archived = true)
        val widget = draw(placeWidget("1"))
        val playStop = tap(widget, R.id.playStopIcon)
        assertEquals(MainActivity::class.java.name, playStop.component?.className)
        assertEquals("start_stop_timer?id=1", playStop.data.toString())
        assertEquals("open_project?id=1", tap(widget, R.id.widgetRoot).data.toString())
        // Project 2 is archived, so its widget's root opens open_archived_project instead of
        // open_project.
        assertEquals("open_archived_project?id=2", tap(draw(placeWidget("2")), R.id.widgetRoot).data.toString())
    }

    @Test
    fun playStopStartsAndStopsTheTimer() {
        putSnapshot("1", goalToday = 7200)
        val widgetId = placeWidget("1")
        open(tap(draw(widgetId), R.id.playStopIcon))
        // The widget is read again because the toggle in MainActivity redrew every ProjectWidget.
        val widget = shadowOf(widgets).getViewFor(widgetId)
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.formattedTimerView).visibility)

        // The snapshot is rewritten as running since 90.5 s ago. Stopping adds 90 s to the 3600
        // already worked, with the fraction dropped, so each worked total becomes 3690, shown as
        // 1:01:30.
        putSnapshot("1", goalToday = 7200, timerStartTime = System.currentTimeMillis() - 90_500)
        open(tap(widget, R.id.playStopIcon))
        val json = JSONObject(prefs.getString("project_1", null)!!)
        assertTrue(json.isNull("timerStartTime"))
        for (key in listOf("workedToday", "workedPeriod", "workedTotal")) assertEquals(3690, json.getInt(key))
        assertEquals("1:01:30 / 2:00:00", widget.findViewById<TextView>(R.id.workedTextView).text.toString())
    }

    @Test
    fun showsTheProjectOrThePremiumScreen() {
        putSnapshot("1", goalToday = 7200)
        val project = open(Intent(context, MainActivity::class.java).setData(Uri.parse("open_project?id=1")))
        assertEquals("Thesis", project.title)
        // A stopped timer shows plain text: 3600 worked over a goalToday of 7200.
        assertEquals("1:00:00 / 2:00:00", project.findViewById<TextView>(R.id.projectTimeView).text.toString())

        val premium = open(Intent(context, MainActivity::class.java).setData(Uri.parse("open_premium")))
        assertEquals(View.VISIBLE, premium.findViewById<View>(R.id.premiumTextView).visibility)
    }
}
