/*
 * Builds PendingIntents that launch MainActivity with a URI naming an action, optionally carrying
 * a project id as a query parameter. The four public factories differ only in the action string
 * and whether an id is attached.
 */
package app.projects

import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import com.rallenor.time_balance.MainActivity
import launch.LaunchIntentFactory

abstract class ProjectIntents {
    companion object {
        private fun buildPendingIntent(context: Context, actionPrefix: String, projectId: String?): PendingIntent {
            // For example, prefix open_project with id abc gives open_project?id=abc; with no id
            // the bare prefix is used.
            val action = if (projectId != null) "$actionPrefix?id=$projectId" else actionPrefix
            val uri = Uri.parse(action)
            return LaunchIntentFactory.createActivityIntent(context, MainActivity::class.java, uri)
        }

        fun createStartStopTimerIntent(context: Context, projectId: String) =
            buildPendingIntent(context, "start_stop_timer", projectId)

        fun createOpenProjectIntent(context: Context, projectId: String) =
            buildPendingIntent(context, "open_project", projectId)

        fun createOpenArchivedProjectIntent(context: Context, projectId: String) =
            buildPendingIntent(context, "open_archived_project", projectId)

        fun createOpenPremiumIntent(context: Context) =
            buildPendingIntent(context, "open_premium", null)
    }
}
