/*
 * Wraps one non-null book; plain class, so equality is by identity.
 */
package app.event

import com.belnerel.bk.db.table.Book

class BookOpenedEvent(val book: Book)
