/*
 * Pairs a nullable book with an index, as an identity-compared plain event.
 */
package app.event

import com.belnerel.bk.db.table.Book

class BookEvent(val book: Book?,val index:Int)
