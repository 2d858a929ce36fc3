/*
 * Runs the app's setup the way a launcher would. It seeds one project, then places and draws a
 * widget. It reads the configure activity from the provider's appwidget metadata and starts it
 * with the widget id. Finally it prints the visible texts of both screens. It asserts nothing, so
 * it fails only on an exception.
 */
package com.rallenor.time_balance

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, left out of the plain test run: Robolectric is the Android host, and this does
 * the launcher's part and no more, then prints what the configuration screen lists and what the
 * widget shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // The data that the rest of the app would leave: one project row and its snapshot.
        addProject("1", "Thesis", 0xFFF97316)
        putSnapshot("1", goalToday = 7200, goalPeriod = 36000, goalType = "weekly")

        // Place a ProjectWidget and send the host's update broadcast.
        val widgetId = placeWidget()
        // The widget is still unbound here, so this draw shows the inactive layout before
        // configuration.
        draw(widgetId)

        // Start the configuration activity that the widget info names, with the widget's id.
        val receiver = context.packageManager.getReceiverInfo(
            ComponentName(context, ProjectWidget::class.java), PackageManager.GET_META_DATA
        )
        // The provider's metadata points to the appwidget XML. The parser is moved forward to the
        // appwidget-provider element before its attributes are read.
        val info = context.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        while (info.name != "appwidget-provider") info.next()
        // configure holds a fully qualified class name, used both for the intent and to load the
        // activity class.
        val configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure")
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(context, configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // Class.forName returns Class<*>, hence the unchecked cast.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(configure) as Class<AppCompatActivity>, intent).setup().get()

        println("${activity.title}: " + texts(activity.findViewById<RecyclerView>(R.id.projectsRecyclerView)))
        println("Widget $widgetId: " + texts(shadowOf(widgets).getViewFor(widgetId)))
    }

    private fun texts(view: View): List<String> = when {
        // Hidden views and their children are skipped, so only what is on screen gets printed.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
