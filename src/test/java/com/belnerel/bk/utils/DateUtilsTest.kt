/*
 * Checks DateUtils' parsing and day counting. daysBetween counts calendar days whichever argument
 * comes first, parseDate and parseMonth cut a time back to the day or the month's first day, and a
 * bad string raises a RuntimeException.
 */
package com.belnerel.bk.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class DateUtilsTest {
    @Test
    fun daysBetweenCountsCalendarDaysEitherWay() {
        val lateEvening = DateUtils.parseTime("2026-03-01 23:00:00.000")
        val earlyMorning = DateUtils.parseTime("2026-03-02 01:00:00.000")
        // 23:00 to 01:00 is only two hours, but it crosses midnight, so it counts as one day.
        assertEquals(1, DateUtils.daysBetween(lateEvening, earlyMorning))
        assertEquals(1, DateUtils.daysBetween(earlyMorning, lateEvening))
        assertEquals(0, DateUtils.daysBetween(earlyMorning, DateUtils.parseTime("2026-03-02 22:59:59.000")))
    }

    @Test
    fun parsingKeepsTheDayOrMonthAtMidnight() {
        assertEquals("2026-02-28", DateUtils.formatDate(DateUtils.parseDate("2026-02-28 17:45:10.123")))
        assertEquals(DateUtils.parseDate("2026-02-01"), DateUtils.parseMonth("2026-02-15"))
    }

    @Test(expected = RuntimeException::class)
    fun badDateIsRethrownUnchecked() {
        DateUtils.parseDate("not a date")
    }
}
