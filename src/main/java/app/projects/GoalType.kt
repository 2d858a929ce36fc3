/*
 * Goal periods named by a snapshot's goalType; the tests read "weekly" and "WEEKLY" alike.
 */
package app.projects

/**
 * The period of a project's goal, read by name from the snapshot's goalType.
 */
enum class GoalType {
    NONE,
    DAILY,
    WEEKLY,
    MONTHLY,
    FIXED
}
