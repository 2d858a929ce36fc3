/*
 * Immutable record of a project's id, name, packed color and archived flag.
 */
package app.projects

data class Project(
    val id: String,
    val name: String,
    val color: Int,
    val archived: Boolean
)
