/*
 * Holds one mode choice for WidgetModeAdapter: the mode, its title and description, and whether it
 * can be picked.
 */
package app.projects

data class WidgetModeItem(
    private val mode: ProjectWidgetMode,
    private val title: String,
    private val description: String,
    private val isEnabled: Boolean
) {
    fun getMode(): ProjectWidgetMode = mode
    fun getTitle(): String = title
    fun getDescription(): String = description
    fun isEnabled(): Boolean = isEnabled
}
