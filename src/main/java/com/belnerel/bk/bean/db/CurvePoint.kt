package com.belnerel.bk.bean.db

/**
 * One point of the money curve: the money of a day, month or year (date). Points sort by date.
 */
data class CurvePoint(
        var date: String = "",
        var money: Double = 0.0,
        var timeType: Int = 0
) : Comparable<CurvePoint> {
    override fun compareTo(other: CurvePoint): Int = date.compareTo(other.date)
}
