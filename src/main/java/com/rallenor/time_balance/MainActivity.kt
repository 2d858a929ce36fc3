/*
 * Handles the widget's deep-link taps. The uri path picks the action: show the premium text,
 * toggle a project's timer and then redraw every ProjectWidget, or only show the project. The
 * project id comes from the id query parameter. A missing uri, a missing id or a missing stored
 * project ends onCreate early and leaves the bare layout.
 */
package com.rallenor.time_balance

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Bundle
import android.view.View
import android.widget.Chronometer
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.projects.ProjectData
import app.projects.loadProject
import app.projects.toggleTimer
import app.projects.updateWidget

import preferences.AppPreferences

/**
 * Opened by the widget's taps, whose data is start_stop_timer?id=X, open_project?id=X,
 * open_archived_project?id=X or open_premium.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val uri = intent?.data ?: return
        if (uri.path == "open_premium") {
            findViewById<TextView>(R.id.premiumTextView).visibility = View.VISIBLE
            return
        }

        val projectId = uri.getQueryParameter("id") ?: return
        val prefs = AppPreferences.getPreferences(this)
        // The timer is toggled in preferences before the redraw, so every widget reads the new
        // snapshot. updateWidget runs for all ProjectWidget ids, not only the tapped one.
        if (uri.path == "start_stop_timer") {
            prefs.toggleTimer(projectId)
            val appWidgetManager = AppWidgetManager.getInstance(this)
            for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(this, ProjectWidget::class.java))) {
                updateWidget(this, appWidgetManager, appWidgetId)
            }
        }
        // This runs for every path that carries an id, including after a toggle, so the screen
        // shows the state just saved.
        showProject(prefs.loadProject(projectId) ?: return)
    }

    /**
     * Shows the time as the widget does: while the timer runs the display text is a Chronometer
     * format, so the view ticks from the project's chronometer base.
     */
    private fun showProject(data: ProjectData) {
        title = data.getProjectName()
        val timeView = findViewById<Chronometer>(R.id.projectTimeView)
        if (data.isTimerRunning()) {
            timeView.base = data.getChronometerBase()
            timeView.format = data.getDisplayText()
            timeView.start()
        } else {
            timeView.text = data.getDisplayText()
        }
    }
}
