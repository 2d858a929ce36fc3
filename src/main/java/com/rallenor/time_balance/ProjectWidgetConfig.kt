/*
 * Runs when a project widget is placed. It reads the widget id from the launching intent, lists
 * the active projects and stores the chosen project id for that widget. If that project's data
 * loads, a dialog offers display modes derived from its goal type, and picking an enabled mode
 * stores it. Both paths end in finishWithWidgetResult, which redraws the widget and returns
 * RESULT_OK with the id. Leaving at any earlier point keeps the RESULT_CANCELED that onCreate
 * sets.
 */
package com.rallenor.time_balance

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.projects.GoalType
import app.projects.Project
import app.projects.ProjectData
import app.projects.ProjectDatabase
import app.projects.ProjectSelectionAdapter
import app.projects.ProjectWidgetMode
import app.projects.WidgetModeAdapter
import app.projects.WidgetModeItem
import app.projects.isWidgetEnabled
import app.projects.loadProject
import app.projects.saveMode
import app.projects.saveProjectId
import app.projects.updateWidget

import preferences.AppPreferences

class ProjectWidgetConfig : AppCompatActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launch extra; every preference write and
     * the result intent use this value.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var databaseHelper: ProjectDatabase
    private lateinit var adapter: ProjectSelectionAdapter
    private lateinit var projectsRecyclerView: RecyclerView
    private lateinit var noProjectsTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_widget_config)
        title = "Select Project"

        // A missing intent, missing extras or a missing key all fall back to INVALID_APPWIDGET_ID,
        // and the activity then closes without setting any result.
        widgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Set before any UI appears, so backing out or dismissing the dialog reports a cancel;
        // only finishWithWidgetResult replaces it with RESULT_OK.
        setResult(RESULT_CANCELED)

        databaseHelper = ProjectDatabase(this)
        projectsRecyclerView = findViewById<RecyclerView>(R.id.projectsRecyclerView)
        noProjectsTextView = findViewById<TextView>(R.id.noProjectsTextView)

        projectsRecyclerView.layoutManager = LinearLayoutManager(this)
        loadProjects()
    }

    private fun loadProjects() {
        val projects = databaseHelper.getActiveProjects()
        if (projects.isEmpty()) {
            noProjectsTextView.visibility = View.VISIBLE
            projectsRecyclerView.visibility = View.GONE
        } else {
            noProjectsTextView.visibility = View.GONE
            projectsRecyclerView.visibility = View.VISIBLE

            // adapter is assigned only in this branch; when the list is empty it stays
            // uninitialized and only the empty-state text shows.
            adapter =
                ProjectSelectionAdapter(projects) { project ->
                    saveProjectSelection(project)
                }
            projectsRecyclerView.adapter = adapter
        }
    }

    private fun saveProjectSelection(project: Project) {
        val prefs = AppPreferences.getPreferences(this)
        // The project id is saved before its data is checked, so it stays stored for the widget
        // even if loading fails and no mode is chosen.
        prefs.saveProjectId(widgetId, project.id)

        val data = prefs.loadProject(project.id, null)
        // When no data comes back, the mode dialog is skipped and the activity finishes at once
        // with the project id alone saved.
        if (data == null) {
            finishWithWidgetResult()
            return
        }

        showModeDialog(data)
    }

    private fun showModeDialog(projectData: ProjectData) {
        val goalType = projectData.getGoalType()
        val allowPeriodMode = AppPreferences.getPreferences(this).isWidgetEnabled()
        val availableModes =
            buildList {
                add(ProjectWidgetMode.TODAY)
                // Example: a WEEKLY goal gives TODAY, PERIOD, TOTAL, while DAILY or NONE gives
                // only TODAY and TOTAL.
                if (goalType != GoalType.DAILY && goalType != GoalType.NONE) {
                    add(ProjectWidgetMode.PERIOD)
                }
                add(ProjectWidgetMode.TOTAL)
            }
        val options = buildModeOptions(availableModes, goalType, allowPeriodMode)
        val adapter = WidgetModeAdapter(this, options)
        AlertDialog
            .Builder(this)
            .setTitle("Select Widget Mode")
            .setAdapter(adapter) { _, which ->
                val item = options[which]
                // Disabled rows can still be tapped; this check ignores them, and the dialog
                // closes either way, leaving the activity open.
                if (item.isEnabled()) {
                    applyMode(item.getMode())
                }
            }.show()
    }

    private fun buildModeOptions(
        availableModes: List<ProjectWidgetMode>,
        goalType: GoalType,
        allowPeriodMode: Boolean,
    ): List<WidgetModeItem> =
        availableModes.map { mode ->
            val title =
                when (mode) {
                    ProjectWidgetMode.TODAY -> "Today"
                    ProjectWidgetMode.PERIOD ->
                        when (goalType) {
                            GoalType.WEEKLY -> "This Week"
                            GoalType.MONTHLY -> "This Month"
                            else -> "Goal Period"
                        }
                    ProjectWidgetMode.TOTAL -> "Total"
                }
            val desc =
                when (mode) {
                    ProjectWidgetMode.TODAY ->
                        "Shows the time worked today and the progress, if there is a goal for today."
                    ProjectWidgetMode.PERIOD ->
                        when (goalType) {
                            GoalType.WEEKLY -> "Shows the time worked and progress for this week."
                            GoalType.MONTHLY -> "Shows the time worked and progress for this month."
                            else -> "Shows the time worked and progress for this goal period."
                        }
                    ProjectWidgetMode.TOTAL -> "Shows the total amount of time worked."
                }
            // TODAY is always enabled; PERIOD and TOTAL are enabled only when isWidgetEnabled
            // returned true. With it false, only the TODAY row can be applied.
            WidgetModeItem(mode, title, desc, mode == ProjectWidgetMode.TODAY || allowPeriodMode)
        }

    private fun applyMode(mode: ProjectWidgetMode) {
        val prefs = AppPreferences.getPreferences(this)
        val allowPeriodMode = prefs.isWidgetEnabled()
        // The preference is read again rather than relying on the item flag, so a non-TODAY mode
        // is refused here as well and the activity stays open.
        if (mode != ProjectWidgetMode.TODAY && !allowPeriodMode) return

        prefs.saveMode(widgetId, mode)
        finishWithWidgetResult()
    }

    private fun finishWithWidgetResult() {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // The widget is redrawn before the result is returned, so it reflects whatever project and
        // mode were just saved.
        updateWidget(this, appWidgetManager, widgetId)

        val resultValue =
            Intent().apply {
                // The result carries the same widget id that arrived in the launching intent.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            }
        setResult(RESULT_OK, resultValue)
        finish()
    }
}
