/*
 * Represents one row of a month-grouped list: a month total, a day total or a single trade.
 * dataType says which of the three nullable payloads the factories fill, and month keeps only the
 * first seven characters of the month string passed in.
 */
package com.belnerel.bk.bean.db

import com.belnerel.bk.utils.UuidUtil

data class AccountListItemData
(
        var id: String = UuidUtil.generateUuid(),
        var mtd: MonthTotalData? = null,
        var dtd: DayTotalData? = null,
        var tid: TradeItemData? = null,

        var month: String = "",
        var dataType: Int = -1
) {
    val isGroupItem: Boolean
        get() = dataType == TYPE_MONTH

    // True for TYPE_DATE, TYPE_TRADE and also the default -1.
    val isChildItem: Boolean
        get() = dataType != TYPE_MONTH

    companion object {

        const val TYPE_MONTH = 0
        const val TYPE_DATE = 1
        const val TYPE_TRADE = 2

        fun newMtd(mtd: MonthTotalData): AccountListItemData {
            // substring(0, 7) throws if the month string is shorter than seven characters.
            return AccountListItemData(mtd = mtd, month = mtd.month.substring(0, 7), dataType = TYPE_MONTH)
        }

        fun newDtd(dtd: DayTotalData, month: String): AccountListItemData {
            return AccountListItemData(dtd = dtd, month = month.substring(0, 7), dataType = TYPE_DATE)
        }

        fun newTrade(tid: TradeItemData, month: String): AccountListItemData {
            return AccountListItemData(tid = tid, month = month.substring(0, 7), dataType = TYPE_TRADE)
        }
    }
}
