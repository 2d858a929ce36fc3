/*
 * Opens the private preferences file. Every call names the same file, so all callers read and
 * write one shared store.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one preferences file, where the rest of the app leaves each project's snapshot and the
 * premium flag, and the widgets keep their project and mode.
 */
object AppPreferences {
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
}
