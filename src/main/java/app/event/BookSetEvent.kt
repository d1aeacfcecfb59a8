/*
 * Holds a nullable book set and an index in one plain object.
 */
package app.event

import com.belnerel.bk.db.table.BookSet

class BookSetEvent(val set: BookSet?, val index: Int)
