/*
 * Exercises the widget configuration activity. It lists the non-archived projects from the
 * database in palette colours. Tapping one binds at once when the project has no snapshot;
 * otherwise it opens a mode dialog. A choice in that dialog saves the project and mode, draws the
 * widget and finishes with RESULT_OK and the widget id. Premium modes are refused without the
 * enabled flag, and leaving without a choice cancels.
 */
package com.rallenor.time_balance

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.projects.ProjectWidgetMode
import app.projects.WidgetModeItem
import app.projects.loadProjectForWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProjectWidgetConfigTest {
    /**
     * JUnit makes a new instance for each test, so every test places its own fresh widget the
     * first time the id is read.
     */
    private val widgetId by lazy { placeWidget() }

    private fun start(withId: Boolean = true): ProjectWidgetConfig {
        val intent = Intent(context, ProjectWidgetConfig::class.java)
        // Without this extra the activity finishes during setup, as
        // noProjectsShowsItsTextAndNoIdClosesAtOnce checks.
        if (withId) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        return Robolectric.buildActivity(ProjectWidgetConfig::class.java, intent).setup().get()
    }

    private fun rows(activity: Activity): List<TextView> {
        val list = activity.findViewById<RecyclerView>(R.id.projectsRecyclerView)
        // Rows are the RecyclerView's laid-out children, each expected to be a TextView.
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /** Taps the only project and returns the mode dialog's rows. */
    private fun tapProject(activity: Activity): AlertDialog {
        rows(activity)[0].performClick()
        // The mode dialog is taken as the latest dialog that Robolectric recorded.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Titles come from the adapter's WidgetModeItem rows, not from drawn views.
     */
    private fun AlertDialog.titles() = (0 until listView.adapter.count).map { (listView.adapter.getItem(it) as WidgetModeItem).getTitle() }

    /**
     * Clicks the row found by its title, since the set of rows changes with goalType.
     */
    private fun AlertDialog.choose(title: String) = listView.performItemClick(null, titles().indexOf(title), 0)

    @Test
    fun listsTheActiveProjectsInTheirColours() {
        addProject("1", "Thesis", 0xFFF97316)
        addProject("2", "Old", 0xFF22C55E, archived = 1)
        addProject("3", "Garden", 0xFFFF5252)
        val rows = rows(start())
        assertEquals(listOf("Thesis", "Garden"), rows.map { it.text.toString() })
        // Project 3's stored 0xFFFF5252 is drawn as 0xFFEF4444, the red used for colours outside
        // the palette. Archived project 2 is left out of the list.
        assertEquals(listOf(0xFFF97316.toInt(), 0xFFEF4444.toInt()), rows.map { it.currentTextColor })
    }

    @Test
    fun noProjectsShowsItsTextAndNoIdClosesAtOnce() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noProjectsTextView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.projectsRecyclerView).visibility)
        // A second start with no widget id must already be finishing after setup.
        assertTrue(start(withId = false).isFinishing)
    }

    @Test
    fun pickingAProjectAndTodayBindsDrawsAndReturnsTheWidget() {
        addProject("1", "Thesis", 0xFFF97316)
        // A weekly goal adds a This Week row between Today and Total.
        putSnapshot("1", goalType = "weekly", goalPeriod = 36000)
        val activity = start()
        val dialog = tapProject(activity)
        assertEquals(listOf("Today", "This Week", "Total"), dialog.titles())
        // Without premium, This Week and Total are greyed with the premium label and not taken.
        for (i in 1..2) {
            assertFalse(dialog.listView.adapter.isEnabled(i))
            val row = dialog.listView.adapter.getView(i, null, dialog.listView)
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.premiumLabel).visibility)
        }
        // A refused premium choice keeps the activity open and the result cancelled, and the
        // widget still loads with mode TODAY.
        dialog.choose("This Week")
        assertFalse(activity.isFinishing)
        assertEquals(ProjectWidgetMode.TODAY, prefs.loadProjectForWidget(widgetId)?.getMode())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        // Today needs no premium, so this choice completes: the widget is drawn with the project
        // name and the id is returned.
        tapProject(activity).choose("Today")
        assertEquals("Thesis", prefs.loadProjectForWidget(widgetId)?.getProjectName())
        val name = shadowOf(widgets).getViewFor(widgetId).findViewById<TextView>(R.id.projectNameView)
        assertEquals("Thesis", name.text.toString())
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun premiumTakesTotal() {
        // The enabled flag in the same preferences file unlocks the premium modes.
        prefs.edit().putBoolean("enabled", true).apply()
        addProject("1", "Thesis", 0xFFF97316)
        putSnapshot("1")
        tapProject(start()).choose("Total")
        assertEquals(ProjectWidgetMode.TOTAL, prefs.loadProjectForWidget(widgetId)?.getMode())
    }

    @Test
    fun theGoalTypeNamesThePeriodRow() {
        addProject("1", "Thesis", 0xFFF97316)
        putSnapshot("1", goalType = "daily")
        // A daily goal's period is today, so no separate period row appears. Monthly adds This
        // Month.
        assertEquals(listOf("Today", "Total"), tapProject(start()).titles())
        putSnapshot("1", goalType = "monthly")
        assertEquals(listOf("Today", "This Month", "Total"), tapProject(start()).titles())
    }

    @Test
    fun aProjectWithoutSnapshotIsBoundAtOnce() {
        addProject("1", "Thesis", 0xFFF97316)
        val activity = start()
        // The row is clicked directly, since no dialog follows for a project without a snapshot.
        rows(activity)[0].performClick()
        // Binding stores the project id under project_widget_id_ followed by the widget id.
        assertEquals("1", prefs.getString("project_widget_id_$widgetId", null))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun leavingWithoutAChoiceCancels() {
        addProject("1", "Thesis", 0xFFF97316)
        val activity = start()
        // Going back without a choice gives RESULT_CANCELED and leaves no binding.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(prefs.loadProjectForWidget(widgetId))
    }
}
