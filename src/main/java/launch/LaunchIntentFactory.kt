/*
 * Builds immutable activity PendingIntents, all with request code 0, so only the uri tells two of
 * them apart.
 */
package launch

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object LaunchIntentFactory {
    /**
     * Starts activityClass with uri as its data. PendingIntents differ by their data, so each uri
     * has its own.
     */
    fun createActivityIntent(context: Context, activityClass: Class<out Activity>, uri: Uri): PendingIntent {
        // FLAG_ACTIVITY_NEW_TASK lets the activity be started from a non-activity context.
        val intent = Intent(context, activityClass).setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }
}
