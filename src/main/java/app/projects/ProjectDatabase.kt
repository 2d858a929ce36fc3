/*
 * Stores projects in a single SQLite table and reads back the non-archived ones, translating
 * legacy stored colors to a newer palette on the way out. getActiveProjects opens the readable
 * database, turns each cursor row into a Project, passes each color through mapColor, and closes
 * both cursor and database before returning.
 */
package app.projects

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version 1 in file time_balance.db; raising the version calls onUpgrade, which leaves the
 * table as it is.
 */
class ProjectDatabase(context: Context) : SQLiteOpenHelper(context, "time_balance.db", null, 1) {

    // Maps stored legacy colors (ARGB hex) to their replacement palette colors
    private val colorMap = mapOf(
        "ffff5252" to "ffef4444", // Red
        "fff44336" to "ffef4444",
        "ffff5722" to "fff97316", // Deep Orange
        "ffff9800" to "fff59e0b", // Orange / Amber
        "ff4caf50" to "ff22c55e", // Green
        "ff69f0ae" to "ff10b981", // Light Green / Emerald
        "ff53917e" to "ff14b8a6", // Teal
        "ff009688" to "ff14b8a6",
        "ff00bcd4" to "ff06b6d4", // Cyan
        "ff3587a4" to "ff607d8b", // Blue Gray
        "ff03a9f4" to "ff0ea5e9", // Light Blue / Sky
        "ff607d8b" to "ff607d8b",
        "ff2196f3" to "ff3b82f6", // Blue
        "ff448aff" to "ff3b82f6",
        "ff3f51b5" to "ff6366f1", // Indigo
        "ff673ab7" to "ff8b5cf6", // Deep Purple
        "ff7e57c2" to "ffa855f7", // Purple
        "ff9c27b0" to "ffd946ef", // Purple Fuchsia
        "ffa52a59" to "fff43f5e", // Pink Rose
        "ffe91e63" to "fff43f5e"   // Pink Rose
    )

    /**
     * Looks up the color's lowercase hex form in colorMap; for example 0xFFFF5252 becomes
     * "ffff5252", maps to "ffef4444", and parseUnsignedInt yields 0xFFEF4444, which is a negative
     * Int. Colors with no key are returned unchanged.
     */
    private fun mapColor(colorInt: Int): Int {
        // toHexString drops leading zeros, so a color whose alpha is below 0x10 gives fewer than
        // eight digits and matches no key.
        val hexStr = Integer.toHexString(colorInt)
        val mapped = colorMap[hexStr]
        return if (mapped != null) {
            Integer.parseUnsignedInt(mapped, 16)
        } else {
            colorInt
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE projects (id TEXT PRIMARY KEY, name TEXT, color INTEGER, archived INTEGER)")
    }
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    fun getActiveProjects(): List<Project> {
        val projects = mutableListOf<Project>()
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            db = this.readableDatabase
            cursor = db.rawQuery("SELECT * FROM projects WHERE archived = 0", null)
            val idIndex = cursor.getColumnIndex("id")
            val nameIndex = cursor.getColumnIndex("name")
            val colorIndex = cursor.getColumnIndex("color")
            val archivedIndex = cursor.getColumnIndex("archived")

            // An empty result skips the loop and returns an empty list.
            if (cursor.moveToFirst()) {
                do {
                    projects.add(
                        Project(
                            id = cursor.getString(idIndex),
                            name = cursor.getString(nameIndex),
                            color = mapColor(cursor.getInt(colorIndex)),
                            archived = cursor.getInt(archivedIndex) == 1
                        )
                    )
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {} finally {
            cursor?.close()
            db?.close()
        }
        return projects
    }
}
