/*
 * Shows projects as tabs and highlights those whose projectId was given to setSelectedProjects, in
 * the same way as the book export list.
 */
package com.belnerel.bk.adapter

import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.db.table.Project
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ExportProjectListAdapter(layoutId: Int) : BaseQuickAdapter<Project, BaseViewHolder>(layoutId, null) {

    private val selectedProjectIds = ArrayList<String>()

    override fun convert(helper: BaseViewHolder, project: Project) {
        helper.setText(R.id.tvTabName, project.projectName)
        helper.getView<TextView>(R.id.tvTabName)
                .setBackgroundResource(if (selectedProjectIds.contains(project.projectId)) R.drawable.shape_rect_theme_r18 else R.drawable.shape_rect_line_divide_r18)
    }

    /**
     * Clears the old ids first, so each call sets the full selection; an empty list unmarks every
     * tab.
     */
    fun setSelectedProjects(projectList: List<Project>) {
        selectedProjectIds.clear()
        projectList.forEach { selectedProjectIds.add(it.projectId) }
        notifyDataSetChanged()
    }

    /**
     * Gives the adapter's own list, which the next setSelectedProjects call rewrites.
     */
    fun getSelectedProjectIds() = selectedProjectIds
}
