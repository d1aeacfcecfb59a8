package app.event

import com.belnerel.bk.db.table.Group

/**
 * Wraps one non-null group; equality is by reference, not by content.
 */
class GroupSelectedEvent(val group: Group)
