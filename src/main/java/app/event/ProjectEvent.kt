package app.event

import com.belnerel.bk.db.table.Project

/**
 * Pairs a nullable project with a position; its companion object is empty.
 */
class ProjectEvent(val project: Project?, val position: Int) {
    companion object
}
