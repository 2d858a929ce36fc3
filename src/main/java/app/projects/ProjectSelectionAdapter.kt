/*
 * Shows projects as colored titles in a RecyclerView and reports a tapped project to a callback.
 * Each holder sets its click listener once, when it is created. It remembers the last project
 * bound to it, so a recycled row reports the project it currently shows.
 */
package app.projects

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallenor.time_balance.R

class ProjectSelectionAdapter(
    private val projects: List<Project>,
    private val onClick: (Project) -> Unit
) : RecyclerView.Adapter<ProjectSelectionAdapter.ProjectViewHolder>() {

    override fun getItemCount(): Int = projects.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.widget_select_item, parent, false)
        return ProjectViewHolder(view, onClick)
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        holder.bind(projects[position])
    }

    class ProjectViewHolder(
        view: View,
        private val onClick: (Project) -> Unit
    ) : RecyclerView.ViewHolder(view) {

        private val titleView: TextView = view.findViewById(R.id.project_selection_item_tv)
        /**
         * Null until the first bind, so a click before then is ignored.
         */
        private var boundProject: Project? = null

        init {
            view.setOnClickListener { onItemClicked(it) }
        }

        private fun onItemClicked(view: View) {
            boundProject?.let(onClick)
        }

        fun bind(project: Project) {
            boundProject = project
            titleView.text = project.name
            // The project's color is used directly as the text color, so it must be an ARGB Int.
            titleView.setTextColor(project.color)
        }
    }
}
