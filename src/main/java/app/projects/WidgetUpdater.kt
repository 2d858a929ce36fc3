/*
 * Draws one project widget from stored preferences and keeps a running timer's widget refreshing.
 * updateWidget picks a layout, then binds text, colors, click intents and progress. The running
 * binder starts the Chronometer and schedules an update alarm 30 s ahead. The idle binder shows
 * fixed text and cancels that alarm. The alarm sends ACTION_APPWIDGET_UPDATE for the same widget
 * id to ProjectWidget.
 */
package app.projects

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import com.rallenor.time_balance.ProjectWidget
import com.rallenor.time_balance.R
import preferences.AppPreferences

/**
 * Widget'ı günceller
 */
fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
    // There are three outcomes. No bound project or no data gives the inactive layout. TODAY mode,
    // or any mode when the enabled flag is set, gives the full project layout. Otherwise the free
    // layout is used, with the premium intent on its root.
    val prefs = AppPreferences.getPreferences(context)
    val enabled = prefs.isWidgetEnabled()
    val data = prefs.loadProjectForWidget(widgetId)

    val views = if (data == null) {
        RemoteViews(context.packageName, R.layout.widget_project_layout_inactive)
    } else if (data.getMode() == ProjectWidgetMode.TODAY || enabled) {
        RemoteViews(context.packageName, data.getLayoutResId()).apply {
            setTextViewText(R.id.projectNameView, data.getProjectName())
            setTextColor(R.id.projectNameView, data.getColor())
            setTextViewText(R.id.modeLabel, data.getModeLabel())
            setTextColor(R.id.modeLabel, data.getColor())
            bindClickIntents(context, data, this)
            bindProgress(this, data)

            // Archived projects show only their total; they get no play/stop tint or state binding
            // and do not touch the alarm.
            if (data.isArchived()) {
                setTextViewText(R.id.workedTextView, data.getDisplayText())
            } else {
                // Calling setColorFilter through setInt tints the icon with the project color.
                setInt(R.id.playStopIcon, "setColorFilter", data.getColor())
                if (data.isTimerRunning()) {
                    bindRunningState(widgetId, context, this, data)
                } else {
                    bindIdleState(widgetId, context, this, data)
                }
            }
        }
    } else {
        RemoteViews(context.packageName, R.layout.widget_project_layout_free).apply {
            setOnClickPendingIntent(
                R.id.widgetRoot,
                ProjectIntents.createOpenPremiumIntent(context)
            )
        }
    }

    // This replaces the widget's whole view set, so each call must set every view state, as the
    // binders do.
    appWidgetManager.updateAppWidget(widgetId, views)
}

/**
 * Shows the fixed text and cancels any pending refresh, so a stopped timer no longer schedules
 * updates.
 */
fun bindIdleState(widgetId: Int, context: Context, views: RemoteViews, data: ProjectData) {
    views.setImageViewResource(R.id.playStopIcon, R.drawable.play_icon)
    views.setViewVisibility(R.id.formattedTimerView, View.GONE)
    views.setViewVisibility(R.id.workedTextView, View.VISIBLE)
    views.setTextViewText(R.id.workedTextView, data.getDisplayText())
    cancelAlarm(context, widgetId)
}

fun bindRunningState(widgetId: Int, context: Context, views: RemoteViews, data: ProjectData) {
    views.setImageViewResource(R.id.playStopIcon, R.drawable.stop_icon)
    views.setViewVisibility(R.id.formattedTimerView, View.VISIBLE)
    views.setViewVisibility(R.id.workedTextView, View.GONE)
    // The display text here is a format containing "%s", so the Chronometer shows its live count
    // inside it, e.g. "12:05 / 1:00:00".
    views.setChronometer(
        R.id.formattedTimerView,
        data.getChronometerBase(),
        data.getDisplayText(),
        true
    )

    // A refresh is needed only for the progress bar: with no goal, or once progress reaches 100,
    // no new alarm is set, and the Chronometer keeps the time current by itself.
    val percent = data.getProgressPercent()
    if (percent != null && percent < 100) {
        scheduleAlarm(context, widgetId)
    }
}

/**
 * Without a goal the bar is left untouched; getLayoutResId picks the non-goal layout in that case.
 */
fun bindProgress(views: RemoteViews, data: ProjectData) {
    val percent = data.getProgressPercent()
    if (percent != null) {
        views.setProgressBar(R.id.goalProgressBar, 100, percent, false)
        views.setInt(R.id.goalProgressBar, "setProgress", percent)
    }
}

fun bindClickIntents(context: Context, data: ProjectData, views: RemoteViews) {
    if (!data.isArchived()) {
        views.setOnClickPendingIntent(
            R.id.playStopIcon,
            ProjectIntents.createStartStopTimerIntent(context, data.getProjectId())
        )

        views.setOnClickPendingIntent(
            R.id.widgetRoot,
            ProjectIntents.createOpenProjectIntent(context, data.getProjectId())
        )
    } else {
        views.setOnClickPendingIntent(
            R.id.widgetRoot,
            ProjectIntents.createOpenArchivedProjectIntent(context, data.getProjectId())
        )
    }
}

/**
 * Cancelling before setting keeps at most one pending refresh per widget.
 */
fun scheduleAlarm(context: Context, widgetId: Int) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pendingIntent = createUpdatePendingIntent(context, widgetId)
    alarmManager.cancel(pendingIntent)

    // RTC uses wall-clock time and does not wake the device, so the alarm fires when the device is
    // next awake.
    val triggerTime = System.currentTimeMillis() + 30_000
    // Exact alarms need this permission check on Android 12 and later; the inexact set used
    // otherwise may fire later than 30 s.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
        alarmManager.setExact(AlarmManager.RTC, triggerTime, pendingIntent)
    } else {
        alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent)
    }
}

fun cancelAlarm(context: Context, widgetId: Int) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.cancel(createUpdatePendingIntent(context, widgetId))
}

fun createUpdatePendingIntent(context: Context, widgetId: Int): PendingIntent {
    val intent = Intent(context, ProjectWidget::class.java).apply {
        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
    }

    // Android 12 and later require a mutability flag; FLAG_UPDATE_CURRENT keeps the extras of an
    // existing matching PendingIntent up to date.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }

    // The widget id is the request code, so each widget gets its own PendingIntent, and
    // cancelAlarm finds the one that scheduleAlarm set.
    return PendingIntent.getBroadcast(context, widgetId, intent, flags)
}
