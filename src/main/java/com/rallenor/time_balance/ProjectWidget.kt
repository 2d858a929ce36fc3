/*
 * Keeps placed project widgets in step with stored preferences. Update callbacks redraw each
 * listed widget through updateWidget, and deletions clear the project saved for each removed id.
 * An update broadcast that carries one widget id redraws just that widget.
 */
package com.rallenor.time_balance

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

import app.projects.clearProject
import app.projects.updateWidget

import preferences.AppPreferences

class ProjectWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val prefs = AppPreferences.getPreferences(context)
        for (appWidgetId in appWidgetIds) {
            prefs.clearProject(appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class already sends an update that carries EXTRA_APPWIDGET_IDS to onUpdate; the
        // branch below also handles the single EXTRA_APPWIDGET_ID form.
        super.onReceive(context, intent)
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == intent.action) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // -1 is the fallback when the extra is missing, so only an intent that carries an id
            // leads to a redraw.
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
            if (appWidgetId != -1) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }
}
