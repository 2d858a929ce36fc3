/*
 * Parses one project's stored JSON into a read-only snapshot and works out what a home-screen
 * widget shows from it. The init block reads every field once, maps the color onto the companion's
 * palette and narrows the requested mode. Every later method reads only these fields and the
 * clocks. Worked times and goals are whole seconds, while timerStartTime is a wall-clock start in
 * milliseconds. Display text, progress and chronometer base all start from currentWorked() for the
 * chosen mode and add the running timer's elapsed time, so they agree at the moment of the call.
 */
package app.projects

import android.os.SystemClock
import com.rallenor.time_balance.R
import org.json.JSONObject
import java.util.Locale

class ProjectData(
    id: String,
    mode: ProjectWidgetMode,
    projectDataStr: String
) {
    /**
     * Effective mode after the init block's narrowing, which may differ from the constructor
     * argument.
     */
    private val mode: ProjectWidgetMode
    private val projectId: String
    private val projectName: String
    private val color: Int
    private val workedToday: Int
    private val workedPeriod: Int
    private val workedTotal: Int
    private val goalToday: Int?
    private val goalPeriod: Int?
    private val timerStartTime: Long?
    private val isArchived: Boolean
    private val goalType: GoalType

    init {
        this.projectId = id
        // getString, getLong, getInt and getBoolean throw JSONException when a key is missing or
        // has the wrong type, so the stored JSON must carry name, color, the three worked values
        // and isArchived.
        val jsonObject = JSONObject(projectDataStr)
        this.projectName = jsonObject.getString("name")
        // Color is read as a long and cut to its low 32 bits, so an ARGB value stored above
        // Int.MAX_VALUE becomes the matching negative Int before normalizeColor maps it onto the
        // palette.
        this.color = normalizeColor(jsonObject.getLong("color").toInt())
        this.workedToday = jsonObject.getInt("workedToday")
        this.workedPeriod = jsonObject.getInt("workedPeriod")
        this.workedTotal = jsonObject.getInt("workedTotal")
        this.isArchived = jsonObject.getBoolean("isArchived")
        // isNull is true for both a missing key and an explicit JSON null, so either case gives a
        // null goal or a stopped timer.
        this.goalToday = if (jsonObject.isNull("goalToday")) null else jsonObject.optInt("goalToday")
        this.goalPeriod = if (jsonObject.isNull("goalPeriod")) null else jsonObject.optInt("goalPeriod")
        this.timerStartTime = if (jsonObject.isNull("timerStartTime")) null else jsonObject.optLong("timerStartTime")
        // optString yields an empty string for a missing key, which parseGoalType turns into NONE.
        this.goalType = parseGoalType(jsonObject.optString("goalType"))

        // PERIOD mode only makes sense for projects that have a period goal
        val isMonthly = this.goalType == GoalType.MONTHLY
        val isWeekly = this.goalType == GoalType.WEEKLY
        val isFixed = this.goalType == GoalType.FIXED
        // Example: a TOTAL request is kept, while a PERIOD request on a project whose goalType is
        // NONE becomes TODAY, so later code never sees PERIOD together with a goalType outside
        // WEEKLY, MONTHLY or FIXED.
        this.mode = if (mode == ProjectWidgetMode.PERIOD && !isWeekly && !isMonthly && !isFixed) {
            ProjectWidgetMode.TODAY
        } else {
            mode
        }
    }

    /**
     * Matches GoalType constants without regard to case, so "weekly" gives WEEKLY; an empty or
     * unknown name falls back to NONE instead of throwing.
     */
    private fun parseGoalType(s: String): GoalType {
        if (s.isEmpty()) return GoalType.NONE
        return try {
            GoalType.valueOf(s.uppercase(Locale.ROOT))
        } catch (e: Exception) {
            GoalType.NONE
        }
    }

    /**
     * Milliseconds the timer has run, or 0 when it is stopped; a start later than now gives 0
     * rather than a negative value.
     */
    private fun elapsedMillis(): Int {
        val startTime = timerStartTime ?: return 0
        val elapsed = (System.currentTimeMillis() - startTime).toInt()
        return if (elapsed < 0) 0 else elapsed
    }

    private fun currentWorked(): Int = when (mode) {
        ProjectWidgetMode.TODAY -> workedToday
        ProjectWidgetMode.PERIOD -> workedPeriod
        ProjectWidgetMode.TOTAL -> workedTotal
    }

    /**
     * Seconds for the current mode including the live run, e.g. workedToday 600 with a timer
     * started 90 500 ms ago gives 600 + 90 = 690; the division drops partial seconds.
     */
    private fun totalElapsedSeconds(): Int = currentWorked() + elapsedMillis() / 1000

    /**
     * Returns an integer from 0 to 100, and a zero goal counts as complete. Example: 1800 of 3600
     * gives 50, and 5400 of 3600 is clamped to 100.
     */
    private fun progressPercent(value: Int, total: Int): Int {
        if (total == 0) return 100
        return (value.toFloat() / total * 100).coerceIn(0f, 100f).toInt()
    }

    /**
     * Hours appear only when non-zero: 125 gives "02:05" and 3725 gives "1:02:05". Hours do not
     * wrap at 24, so 90000 gives "25:00:00".
     */
    private fun formatDuration(seconds: Int): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        val xh = h.toString().padStart(1, '0')
        val xm = m.toString().padStart(2, '0')
        val xs = s.toString().padStart(2, '0')

        return if (h == 0) "$xm:$xs" else "$xh:$xm:$xs"
    }

    /**
     * Builds either the finished label or a Chronometer format string; archived projects show only
     * their total, without a goal.
     */
    fun getDisplayText(): String {
        if (isArchived) {
            return formatDuration(workedTotal)
        }

        // While the timer runs, the elapsed part stays as the "%s" placeholder that Chronometer
        // fills with its own count, so the text stays live without redrawing; when stopped, it is
        // a fixed duration.
        val format = if (isTimerRunning()) {
            "%s"
        } else {
            formatDuration(totalElapsedSeconds())
        }

        val goal = when (mode) {
            ProjectWidgetMode.TODAY -> goalToday
            ProjectWidgetMode.PERIOD -> goalPeriod
            ProjectWidgetMode.TOTAL -> null
        }

        // Example in TODAY mode with goalToday 3600 and 690 s worked: "11:30 / 1:00:00"; with the
        // timer running it is "%s / 1:00:00".
        return if (goal != null) {
            "$format / ${formatDuration(goal)}"
        } else {
            format
        }
    }

    /**
     * Null when the mode has no goal: always in TOTAL, and in TODAY or PERIOD when that goal is
     * missing.
     */
    fun getProgressPercent(): Int? {
        val goal = when (mode) {
            ProjectWidgetMode.TODAY -> goalToday
            ProjectWidgetMode.PERIOD -> goalPeriod
            ProjectWidgetMode.TOTAL -> null
        } ?: return null

        return progressPercent(totalElapsedSeconds(), goal)
    }

    /**
     * Chronometer counts up from a base on the elapsedRealtime clock, so the base is moved back by
     * worked time plus the run so far. Example: 600 s worked and 5 s running give
     * elapsedRealtime() minus 605 000 ms.
     */
    fun getChronometerBase(): Long {
        val worked = currentWorked().toLong() * 1000
        return if (timerStartTime != null) {
            val elapsed = System.currentTimeMillis() - timerStartTime
            SystemClock.elapsedRealtime() - (elapsed + worked)
        } else {
            SystemClock.elapsedRealtime() - worked
        }
    }

    fun isTimerRunning(): Boolean = timerStartTime != null
    fun getProjectId(): String = projectId
    fun getColor(): Int = color
    fun getMode(): ProjectWidgetMode = mode
    fun getGoalType(): GoalType = goalType
    fun isArchived(): Boolean = isArchived
    fun getProjectName(): String = projectName

    /**
     * Archived comes first. Projects without a current goal use the non-goal layout. The rest pick
     * a colored layout by the color's hex key, with the circularity layout as the fallback.
     */
    fun getLayoutResId(): Int {
        if (isArchived) return R.layout.widget_project_layout_archived

        if (getProgressPercent() == null) {
            return R.layout.widget_project_layout_non_goal
        }

        // For a fully opaque color, toHexString yields eight lowercase hex digits, the same format
        // as the table keys.
        val rawColorHex = Integer.toHexString(color)
        return colorResIds[rawColorHex] ?: R.layout.widget_project_layout_circularity
    }

    fun getModeLabel(): String {
        if (isArchived) return "Archived"

        // In PERIOD mode the label follows goalType; FIXED and any other type give "Goal Period".
        return when (mode) {
            ProjectWidgetMode.TODAY -> "Today"
            ProjectWidgetMode.PERIOD -> when (goalType) {
                GoalType.WEEKLY -> "This Week"
                GoalType.MONTHLY -> "This Month"
                else -> "Goal Period"
            }
            ProjectWidgetMode.TOTAL -> "Total"
        }
    }

    companion object {
        /**
         * Palette of supported colors keyed by lowercase hex, each bound to a widget layout;
         * normalizeColor keeps every ProjectData color among these keys.
         */
        private val colorResIds = mapOf(
            "ffef4444" to R.layout.widget_project_layout_circularity,    // Red
            "fff97316" to R.layout.widget_project_layout_orange,         // Orange
            "fff59e0b" to R.layout.widget_project_layout_amber,          // Amber
            "ff84cc16" to R.layout.widget_project_layout_lime,           // Lime
            "ff22c55e" to R.layout.widget_project_layout_green,          // Green
            "ff10b981" to R.layout.widget_project_layout_emerald,        // Emerald
            "ff14b8a6" to R.layout.widget_project_layout_teal,           // Teal
            "ff06b6d4" to R.layout.widget_project_layout_cyan,           // Cyan
            "ff0ea5e9" to R.layout.widget_project_layout_sky,            // Sky
            "ff3b82f6" to R.layout.widget_project_layout_blue,           // Blue
            "ff6366f1" to R.layout.widget_project_layout_indigo,         // Indigo
            "ff8b5cf6" to R.layout.widget_project_layout_violet,         // Violet
            "ffa855f7" to R.layout.widget_project_layout_purple,         // Purple
            "ffd946ef" to R.layout.widget_project_layout_fuchsia,        // Fuchsia
            "ffec4899" to R.layout.widget_project_layout_pink,           // Pink
            "fff43f5e" to R.layout.widget_project_layout_rose,           // Rose
            "ffa2845e" to R.layout.widget_project_layout_brown,          // Brown
            "ff607d8b" to R.layout.widget_project_layout_slate           // Slate
        )

        /**
         * Maps other stored colors onto a palette key. Every target here is a key of colorResIds,
         * so an aliased color always passes the check in normalizeColor.
         */
        private val colorAliases = mapOf(
            "ffff5252" to "ffef4444", // Red
            "fff44336" to "ffef4444", // Red

            "ffff5722" to "fff97316", // Deep Orange -> Orange
            "ffff9800" to "fff59e0b", // Orange -> Amber

            "ff4caf50" to "ff22c55e", // Green
            "ff69f0ae" to "ff10b981", // Light Green -> Emerald

            "ff53917e" to "ff14b8a6", // Sea Green -> Teal
            "ff009688" to "ff14b8a6", // Teal

            "ff00bcd4" to "ff06b6d4", // Cyan
            "ff3587a4" to "ff607d8b", // Blue Grey -> Slate
            "ff03a9f4" to "ff0ea5e9", // Light Blue

            "ff607d8b" to "ff607d8b", // Blue Grey (dark)

            "ff2196f3" to "ff3b82f6", // Blue
            "ff448aff" to "ff3b82f6", // Blue 400

            "ff3f51b5" to "ff6366f1", // Indigo
            "ff673ab7" to "ff8b5cf6", // Deep Purple -> Violet
            "ff7e57c2" to "ffa855f7", // Purple
            "ff9c27b0" to "ffd946ef", // Purple/Fuchsia mix
            "ffa52a59" to "fff43f5e", // Rose

            "ffe91e63" to "fff43f5e"  // Pink -> Rose (Closest match)
        )

        /**
         * Two steps: an alias replaces the color if one exists, then any color still outside the
         * palette falls back to the palette's first entry.
         */
        private fun normalizeColor(color: Int): Int {
            val hex = Integer.toHexString(color)
            val aliasHex = colorAliases[hex]
            // parseUnsignedInt is needed because an eight-digit hex value starting with ff exceeds
            // Int.MAX_VALUE; it returns the same bit pattern as a negative Int.
            val normalizedColor = if (aliasHex != null) Integer.parseUnsignedInt(aliasHex, 16) else color

            return if (colorResIds.containsKey(Integer.toHexString(normalizedColor)))
                normalizedColor
            else
                Integer.parseUnsignedInt("ffef4444", 16)
        }

        /**
         * Gives other code read access to the palette map.
         */
        fun getColorResIds(): Map<String, Int> {
            return colorResIds
        }
    }
}
