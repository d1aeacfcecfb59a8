package com.belnerel.bk.view.curveView

import com.belnerel.bk.bean.db.CurvePoint
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single
import java.util.Calendar
import java.util.Date

/**
 * Turns the curve points of a date range into what [CurveView] draws: one slot on the x axis per
 * day, month or year of the range (empty ones at 0) and one line of the flow type.
 */
object CurveUtil {

    class CurveData(
        val lineTypes: List<Int>,
        val lineDatas: List<List<Float>>,
        val lineExtras: List<List<String>>,
        val xAxis: List<String>
    )

    /**
     * @param xUnit 1 day, 2 month, 3 year
     * @param flowType 0 all, 1 income, 2 expense: the type of the one line
     */
    fun buildCurveData(points: List<CurvePoint>, start: Date, end: Date, xUnit: Int, flowType: Int): Single<CurveData> {
        return Single.fromCallable {
            val keyPattern = when (xUnit) { 1 -> "yyyy-MM-dd"; 2 -> "yyyy-MM"; else -> "yyyy" }
            val labelPattern = when (xUnit) { 1 -> "d"; 2 -> "M月"; else -> "yyyy" }
            val field = when (xUnit) { 1 -> Calendar.DAY_OF_MONTH; 2 -> Calendar.MONTH; else -> Calendar.YEAR }
            val sums = LinkedHashMap<String, Double>()
            for (p in points) {
                val key = DateUtils.formatDateWithPattern(DateUtils.parseDate(p.date), keyPattern)
                sums[key] = (sums[key] ?: 0.0) + p.money
            }
            val values = ArrayList<Float>()
            val extras = ArrayList<String>()
            val xAxis = ArrayList<String>()
            val last = DateUtils.formatDateWithPattern(end, keyPattern)
            val calendar = Calendar.getInstance()
            calendar.time = start
            while (true) {
                val key = DateUtils.formatDateWithPattern(calendar.time, keyPattern)
                if (key > last) break
                val money = sums[key] ?: 0.0
                values.add(money.toFloat())
                extras.add(String.format("%.2f", money))
                xAxis.add(DateUtils.formatDateWithPattern(calendar.time, labelPattern))
                calendar.add(field, 1)
            }
            CurveData(listOf(flowType), listOf(values), listOf(extras), xAxis)
        }
    }
}
