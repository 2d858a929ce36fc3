/*
 * Seeds test state the way the rest of the app would. Project rows go into the app's
 * ProjectDatabase, and snapshots go into project_<id> JSON in the shared preferences. Widgets are
 * created with Robolectric and bound with the app's saveProjectId and saveMode. draw sends the
 * host's update broadcast and idles the main looper, so the receiver has run before the view is
 * read.
 */
package com.rallenor.time_balance

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import app.projects.ProjectDatabase
import app.projects.ProjectWidgetMode
import app.projects.saveMode
import app.projects.saveProjectId
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.AppPreferences

/** Data that the rest of the app would leave, made through the app's own database and preferences. */
val context: Application get() = RuntimeEnvironment.getApplication()
/**
 * These are getters, not stored values, so each use sees the current test's application.
 */
val prefs get() = AppPreferences.getPreferences(context)
val widgets: AppWidgetManager get() = AppWidgetManager.getInstance(context)

fun addProject(id: String, name: String, color: Long, archived: Int = 0) =
    ProjectDatabase(context).use {
        // The colour is stored as a signed Int through toInt, so 0xFF… ARGB values go in as
        // negative numbers.
        it.writableDatabase.execSQL(
            "INSERT INTO projects (id, name, color, archived) VALUES (?, ?, ?, ?)", arrayOf(id, name, color.toInt(), archived)
        )
    }

/**
 * JSONObject.put with null removes the key, so unset goals and timerStartTime are absent and read
 * as null.
 */
fun putSnapshot(
    id: String, name: String = "Thesis", color: Long = 0xFFF97316, worked: Int = 3600, archived: Boolean = false,
    goalToday: Int? = null, goalPeriod: Int? = null, goalType: String = "none", timerStartTime: Long? = null,
) = prefs.edit().putString(
    "project_$id",
    JSONObject().put("name", name).put("color", color).put("workedToday", worked).put("workedPeriod", worked)
        .put("workedTotal", worked).put("isArchived", archived).put("goalToday", goalToday)
        .put("goalPeriod", goalPeriod).put("goalType", goalType).put("timerStartTime", timerStartTime).toString()
).apply()

fun placeWidget(projectId: String? = null, mode: ProjectWidgetMode = ProjectWidgetMode.TODAY): Int {
    // The widget starts with the inactive layout, which it keeps until a draw replaces it.
    val widgetId = shadowOf(widgets).createWidget(ProjectWidget::class.java, R.layout.widget_project_layout_inactive)
    if (projectId != null) {
        prefs.saveProjectId(widgetId, projectId)
        prefs.saveMode(widgetId, mode)
    }
    return widgetId
}

/** The host's update broadcast for these widgets; returns the first one's view. */
fun draw(vararg widgetIds: Int): View {
    context.sendBroadcast(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, ProjectWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
    )
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(widgets).getViewFor(widgetIds[0])
}
