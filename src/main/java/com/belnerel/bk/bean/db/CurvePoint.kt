package com.belnerel.bk.bean.db

/**
 * One point of the statistics curve, a row of the TradeDao getCurveListDataBy* queries: the money
 * of one day, month or year. Points sort by date.
 */
class CurvePoint : Comparable<CurvePoint> {
    /** yyyy-MM-dd: the day, or the first day of the month or year */
    var date: String? = null
    var money: Double = 0.0
    /** Not a column: 1 year, 2 month, 3 day, set by the caller from its time type */
    var timeType: Int = 0

    override fun compareTo(other: CurvePoint): Int = (date ?: "").compareTo(other.date ?: "")
}
