/*
 * Widget display modes, stored by name; an unreadable saved name loads as TODAY.
 */
package app.projects

/**
 * What a widget shows: today's time, the goal period's time or the total. Saved per widget by name.
 */
enum class ProjectWidgetMode {
    TODAY,
    PERIOD,
    TOTAL
}
