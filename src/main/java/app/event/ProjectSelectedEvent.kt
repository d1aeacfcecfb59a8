package app.event

import com.belnerel.bk.db.table.Project

/**
 * Wraps a single non-null project; plain class compared by reference identity.
 */
class ProjectSelectedEvent(val project: Project)
