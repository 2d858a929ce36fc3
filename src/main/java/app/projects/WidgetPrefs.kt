/*
 * SharedPreferences extensions that store which project each widget shows, the widget's display
 * mode and each project's JSON, and that build ProjectData from them. A widget id maps to a
 * project id, and the project id maps to the JSON. The widget id also maps to a mode name, which
 * saveMode writes and parseMode reads back. Writes use apply, so they complete asynchronously.
 */
package app.projects

import org.json.JSONObject
import java.util.Locale

fun android.content.SharedPreferences.loadProject(
    projectId: String,
    widgetId: Int? = null
): ProjectData? {
    // With no stored JSON for the project the result is null, which updateWidget shows as the
    // inactive layout.
    val dataStr = getString(projectKey(projectId), null) ?: return null
    // Without a widget id there is no stored mode, so TODAY is used.
    val mode = if (widgetId != null) {
        parseMode(getString(modeKey(widgetId), null))
    } else {
        ProjectWidgetMode.TODAY
    }
    return ProjectData(projectId, mode, dataStr)
}

fun android.content.SharedPreferences.loadProjectForWidget(widgetId: Int): ProjectData? {
    val projectId = getString(widgetIdKey(widgetId), null) ?: return null
    return loadProject(projectId, widgetId)
}

fun android.content.SharedPreferences.saveProjectId(widgetId: Int, projectId: String) {
    edit()
        .putString(widgetIdKey(widgetId), projectId)
        .apply()
}

fun android.content.SharedPreferences.saveMode(
    widgetId: Int,
    widgetMode: ProjectWidgetMode
) {
    edit()
        .putString(modeKey(widgetId), widgetMode.name)
        .apply()
}

/**
 * Only the widget's bindings are removed; the project's JSON is left in place.
 */
fun android.content.SharedPreferences.clearProject(widgetId: Int) {
    edit()
        .remove(widgetIdKey(widgetId))
        .remove(modeKey(widgetId))
        .apply()
}

fun android.content.SharedPreferences.isWidgetEnabled(): Boolean {
    return getBoolean("enabled", false)
}

/**
 * Starts the project's timer, or stops it and adds the whole seconds since its start to the three
 * worked times. A start in the future counts 0, as in ProjectData. No stored data: nothing changes.
 */
fun android.content.SharedPreferences.toggleTimer(projectId: String) {
    val json = JSONObject(getString(projectKey(projectId), null) ?: return)
    val now = System.currentTimeMillis()
    if (json.isNull("timerStartTime")) {
        json.put("timerStartTime", now)
    } else {
        // Example: a start 90 500 ms ago adds 90 to each of the three totals, and the half second
        // is dropped.
        val seconds = ((now - json.getLong("timerStartTime")) / 1000).coerceAtLeast(0).toInt()
        for (key in listOf("workedToday", "workedPeriod", "workedTotal")) {
            json.put(key, json.getInt(key) + seconds)
        }
        json.remove("timerStartTime")
    }
    edit()
        .putString(projectKey(projectId), json.toString())
        .apply()
}

/**
 * Every read and write goes through these key builders, so changing a prefix leaves existing
 * stored values unreachable.
 */
private fun projectKey(projectId: String) = "project_$projectId"
private fun widgetIdKey(widgetId: Int) = "project_widget_id_$widgetId"
private fun modeKey(widgetId: Int) = "project_widget_mode_$widgetId"

/**
 * Matching ignores case; a null, empty or unknown name falls back to TODAY instead of throwing.
 */
private fun parseMode(value: String?): ProjectWidgetMode {
    if (value.isNullOrEmpty()) return ProjectWidgetMode.TODAY
    return try {
        ProjectWidgetMode.valueOf(value.uppercase(Locale.ROOT))
    } catch (e: Exception) {
        ProjectWidgetMode.TODAY
    }
}
