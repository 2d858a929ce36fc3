/*
 * Checks how ProjectWidget draws a project snapshot. Colour, archive state, binding and premium
 * pick the layout. The widget shows the time text, the goal progress, and a chronometer with a
 * refresh alarm for each widget while the timer runs. It also handles targeted updates and
 * deletion. The lower tests build ProjectData straight from JSON to pin down duration formatting,
 * progress percentages, mode fallback, period labels and colour mapping.
 */
package com.rallenor.time_balance

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.projects.ProjectData
import app.projects.ProjectWidgetMode
import app.projects.loadProject
import app.projects.loadProjectForWidget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProjectWidgetTest {
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The widget ids that have a refresh alarm pending. */
    private fun pendingRefreshes() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        .scheduledAlarms.map { shadowOf(it.operation).savedIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) }

    @Test
    fun drawsTheProjectInItsColourLayout() {
        // 3600 worked against a goalToday of 7200 gives 50 percent and the text 1:00:00 / 2:00:00.
        putSnapshot("1", worked = 3600, goalToday = 7200)
        val view = draw(placeWidget("1"))
        assertEquals("Thesis", view.text(R.id.projectNameView))
        assertEquals("Today", view.text(R.id.modeLabel))
        // The mode label and the progress tint both take the project colour.
        assertEquals(0xFFF97316.toInt(), view.findViewById<TextView>(R.id.modeLabel).currentTextColor)
        assertEquals("1:00:00 / 2:00:00", view.text(R.id.workedTextView))
        val bar = view.findViewById<ProgressBar>(R.id.goalProgressBar)
        assertEquals(50, bar.progress)
        assertEquals(0xFFF97316.toInt(), bar.progressTintList?.defaultColor)
    }

    @Test
    fun drawsTheNonGoalArchivedInactiveAndFreeLayouts() {
        putSnapshot("1")
        val nonGoal = draw(placeWidget("1"))
        // With goalType none and no goalToday the layout has no progress bar, and the text is the
        // worked time alone.
        assertNull(nonGoal.findViewById(R.id.goalProgressBar))
        assertEquals("1:00:00", nonGoal.text(R.id.workedTextView))

        // 125 s is shown as 02:05, because durations under an hour drop the hour field.
        putSnapshot("2", worked = 125, archived = true, goalToday = 7200)
        val archived = draw(placeWidget("2"))
        // An archived project gets a layout without play/stop and the label Archived.
        assertNull(archived.findViewById(R.id.playStopIcon))
        assertEquals("Archived", archived.text(R.id.modeLabel))
        assertEquals("02:05", archived.text(R.id.workedTextView))

        // An unbound widget draws a layout without widgetRoot.
        assertNull(draw(placeWidget()).findViewById(R.id.widgetRoot))

        // TOTAL without the enabled flag draws the free layout, whose root opens open_premium.
        val free = draw(placeWidget("1", ProjectWidgetMode.TOTAL))
        assertNull(free.findViewById(R.id.projectNameView))
        free.findViewById<View>(R.id.widgetRoot).performClick()
        assertEquals("open_premium", shadowOf(context).nextStartedActivity.data.toString())
    }

    @Test
    fun aRunningTimerTicksAndRefreshesEachWidgetUntilTheGoal() {
        val started = System.currentTimeMillis() - 60_000
        // 3600 worked plus a minute of running already passes the 3600 goalToday, so no refresh
        // alarm is set.
        putSnapshot("1", goalToday = 3600, timerStartTime = started)
        val first = placeWidget("1")
        val second = placeWidget("1")
        val view = draw(first, second)
        // A running timer shows the chronometer view in place of the text, plus the stop icon.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.formattedTimerView).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.workedTextView).visibility)
        assertEquals(R.drawable.stop_icon, shadowOf(view.findViewById<ImageView>(R.id.playStopIcon).drawable).createdFromResId)
        assertEquals(emptyList<Int>(), pendingRefreshes())

        // With a goalToday of 7200 the goal is still ahead, so both widgets get their own alarm,
        // told apart by widget id.
        putSnapshot("1", goalToday = 7200, timerStartTime = started)
        draw(first, second)
        assertEquals(setOf(first, second), pendingRefreshes().toSet())
    }

    @Test
    fun aStoppedTimerShowsTextAndCancelsItsRefresh() {
        putSnapshot("1", goalToday = 7200, timerStartTime = System.currentTimeMillis())
        val widgetId = placeWidget("1")
        draw(widgetId)
        // The first draw set an alarm; stopping the timer and drawing again must cancel it.
        putSnapshot("1", goalToday = 7200)
        val view = draw(widgetId)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.workedTextView).visibility)
        assertEquals(R.drawable.play_icon, shadowOf(view.findViewById<ImageView>(R.id.playStopIcon).drawable).createdFromResId)
        assertEquals(emptyList<Int>(), pendingRefreshes())
    }

    @Test
    fun anUpdateNamingOneWidgetRedrawsIt() {
        putSnapshot("1")
        val widgetId = placeWidget("1")
        draw(widgetId)
        putSnapshot("1", name = "Renamed")
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, ProjectWidget::class.java)
        // An update without widget ids redraws nothing, so the old name stays.
        context.sendBroadcast(update)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Thesis", shadowOf(widgets).getViewFor(widgetId).text(R.id.projectNameView))
        // Naming one widget with EXTRA_APPWIDGET_ID redraws that widget.
        context.sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Renamed", shadowOf(widgets).getViewFor(widgetId).text(R.id.projectNameView))
    }

    @Test
    fun deletingAWidgetDropsItsProjectAndModeOnly() {
        putSnapshot("1")
        val widgetId = placeWidget("1", ProjectWidgetMode.TOTAL)
        // The delete intent goes straight to onReceive. It must clear the binding and mode keys
        // but keep the project's snapshot.
        ProjectWidget().onReceive(
            context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        )
        assertNull(prefs.loadProjectForWidget(widgetId))
        assertNull(prefs.getString("project_widget_mode_$widgetId", null))
        assertNotNull(prefs.loadProject("1"))
    }

    private fun data(mode: ProjectWidgetMode, vararg pairs: Pair<String, Any>): ProjectData {
        // The base snapshot has workedToday 3725, workedPeriod 125, workedTotal 0 and no goals;
        // each test adds its own keys on top.
        val json = JSONObject("""{"name":"P","color":4294198070,"workedToday":3725,"workedPeriod":125,"workedTotal":0,"isArchived":false}""")
        for ((key, value) in pairs) json.put(key, value)
        return ProjectData("1", mode, json.toString())
    }

    @Test
    fun durationsAndProgress() {
        // TODAY with no goal shows workedToday, 3725 s, as 1:02:05.
        assertEquals("1:02:05", data(ProjectWidgetMode.TODAY).getDisplayText())
        // PERIOD with a weekly goal of 0 shows workedPeriod 125 over 00:00. A zero goal counts as
        // 100 percent.
        assertEquals("02:05 / 00:00", data(ProjectWidgetMode.PERIOD, "goalType" to "weekly", "goalPeriod" to 0).getDisplayText())
        assertEquals(100, data(ProjectWidgetMode.PERIOD, "goalType" to "weekly", "goalPeriod" to 0).getProgressPercent())
        // 3725 s against a goalToday of 60 is capped at 100 percent.
        assertEquals(100, data(ProjectWidgetMode.TODAY, "goalToday" to 60).getProgressPercent())
        // TOTAL has no goal, so it has no percent.
        assertNull(data(ProjectWidgetMode.TOTAL, "goalToday" to 60).getProgressPercent())
        // A timer start in the future counts 0.
        val future = data(ProjectWidgetMode.PERIOD, "goalType" to "fixed", "goalPeriod" to 250, "timerStartTime" to System.currentTimeMillis() + 3_600_000)
        assertEquals(50, future.getProgressPercent())
    }

    @Test
    fun modesAndPeriodLabels() {
        // PERIOD with a daily goal becomes TODAY, and an unknown goalType falls back to TODAY as
        // well.
        assertEquals(ProjectWidgetMode.TODAY, data(ProjectWidgetMode.PERIOD, "goalType" to "daily").getMode())
        assertEquals(ProjectWidgetMode.TODAY, data(ProjectWidgetMode.PERIOD, "goalType" to "yearly").getMode())
        // goalType is read without regard to case.
        assertEquals("This Week", data(ProjectWidgetMode.PERIOD, "goalType" to "WEEKLY").getModeLabel())
        assertEquals("This Month", data(ProjectWidgetMode.PERIOD, "goalType" to "monthly").getModeLabel())
        // A fixed goal is labelled Goal Period.
        assertEquals("Goal Period", data(ProjectWidgetMode.PERIOD, "goalType" to "fixed").getModeLabel())
        putSnapshot("1")
        // The saved mode "weekly" is not a ProjectWidgetMode name, so it loads as TODAY.
        prefs.edit().putString("project_widget_id_7", "1").putString("project_widget_mode_7", "weekly").apply()
        assertEquals(ProjectWidgetMode.TODAY, prefs.loadProjectForWidget(7)?.getMode())
    }

    @Test
    fun coloursMapToThePalette() {
        // 0xFFFF5722 is aliased to orange, 0xFF123456 unknown and so red.
        val aliased = data(ProjectWidgetMode.TODAY, "color" to 0xFFFF5722, "goalToday" to 60)
        assertEquals(0xFFF97316.toInt(), aliased.getColor())
        // Each palette colour has its own layout; the red fallback uses
        // widget_project_layout_circularity.
        assertEquals(R.layout.widget_project_layout_orange, aliased.getLayoutResId())
        val unknown = data(ProjectWidgetMode.TODAY, "color" to 0xFF123456, "goalToday" to 60)
        assertEquals(0xFFEF4444.toInt(), unknown.getColor())
        assertEquals(R.layout.widget_project_layout_circularity, unknown.getLayoutResId())
    }
}
