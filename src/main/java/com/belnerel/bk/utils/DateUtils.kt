package com.belnerel.bk.utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * Each thread keeps its own formats because SimpleDateFormat holds mutable state and is not
     * safe to share across threads.
     */
    private val monthFormatLocal = ThreadLocal<DateFormat>()
    private val dateFormatLocal = ThreadLocal<DateFormat>()

    /**
     * Get the local yyyy-MM-dd date DateFormat object
     *
     * @return returns the yyyy-MM-dd date format instance
     */
    private val dateFormat: DateFormat
        get() {
            var sdf = dateFormatLocal.get()
            if (sdf == null) {
                // Locale.CHINA fixes digits and symbols regardless of the device locale, so
                // formatted strings parse back the same way.
                sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                dateFormatLocal.set(sdf)
            }
            return sdf
        }

    /**
     * Get the local yyyy-MM month DateFormat object
     *
     * @return returns the yyyy-MM month format instance
     */
    private val monthFormat: DateFormat
        get() {
            var sdf = monthFormatLocal.get()
            if (sdf == null) {
                sdf = SimpleDateFormat("yyyy-MM", Locale.CHINA)
                monthFormatLocal.set(sdf)
            }
            return sdf
        }

    /**
     * Get a Calendar that has been set to zero hours, minutes, seconds, milliseconds. The other values remain the same
     *
     * @param c Calendar instance to be set
     */
    fun setDayZeroTime(c: Calendar): Calendar {
        c[Calendar.MILLISECOND] = 0
        c[Calendar.SECOND] = 0
        c[Calendar.MINUTE] = 0
        c[Calendar.HOUR_OF_DAY] = 0
        return c
    }

    private val timeFormatLocal = ThreadLocal<DateFormat>()

    /**
     * Format date as fomat string yyyy-MM-dd
     *
     * @param date date object
     * @return returns the formatted string data, the format is yyyy-MM-dd, such as 2000-10-10
     */
    fun formatDate(date: Date): String {
        return dateFormat.format(date)
    }

    /**
     * Format date into specified fomat string
     *
     * @param date date object
     * @param formatString The corresponding format, for example: yyyy-MM-dd
     * @return returns formatted string data
     */
    fun formatDateWithPattern(date: Date, formatString: String): String {
        // Builds a new formatter on each call in the device locale, so month or day names follow
        // the user's language.
        val sdf = SimpleDateFormat(formatString, Locale.getDefault())
        return sdf.format(date)
    }

    /**
     *  格式化当前日期成相应的格式yyyy-MM-dd
     */
    fun formatToday(): String {
        return dateFormat.format(Date())
    }


    /**
     * Get the time interval in days between two dates, the time part will be zero when comparing
     *
     * @param d1 date object
     * @param d2 date object
     * @return returns the number of days between two dates
     */
    @Suppress("unused")
    fun daysBetween(d1: Date, d2: Date): Int {
        val cal = Calendar.getInstance()
        cal.time = d1
        DateUtils.setDayZeroTime(cal)
        val time1 = cal.timeInMillis
        cal.time = d2
        DateUtils.setDayZeroTime(cal)
        val time2 = cal.timeInMillis
        // Both dates are zeroed first. So 23:00 on one day and 01:00 on the next differ by
        // 86,400,000 ms, which gives 1. Argument order does not matter.
        return Math.round(Math.abs(time1 - time2) / (1000.0 * 3600 * 24)).toInt()
    }


    /**
     *  Returns a Calendar with the current date zeroing
     */
    fun getZeroTimeCalendar(): Calendar {
        return DateUtils.setDayZeroTime(Calendar.getInstance())
    }

    /**
     * The same as getZeroTimeCalendar(), for callers that read it as a property.
     */
    @get:JvmName("zeroTimeCalendarProperty")
    val zeroTimeCalendar: Calendar
        get() = getZeroTimeCalendar()

    /**
     * DateUtils itself, for callers that reach it as DateUtils.instance.
     */
    val instance: DateUtils
        get() = this

    fun currentTime(): String = formatCurrentTime()

    fun currentDate(): Date = Date()

    /**
     * Get the date object of 0:00 points of the current date
     */
    fun getDayZeroDate(): Date {
        return DateUtils.setDayZeroTime(Calendar.getInstance()).time
    }

    /**
     * Get the local yyyy-MM-dd HH:mm:ss.SSS date and time DateFormat object
     *
     * @return returns the format instance of yyyy-MM-dd HH:mm:ss.SSS
     */
    val timeFormat: DateFormat
        get() {
            var sdf = DateUtils.timeFormatLocal.get()
            if (sdf == null) {
                sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)
                DateUtils.timeFormatLocal.set(sdf)
            }
            return sdf
        }

    /**
     * 格式化当前时间
     *
     * @return 格式yyyy-MM-dd HH：mm：ss.SSS的时间
     */
    fun formatCurrentTime(): String {
        return timeFormat.format(Date())
    }


    /**
     * Format yyyy-MM-dd string into date object
     *
     * @param date dateString with iso format
     * @return returns java.util.Date object
     * @see java.util.Date
     */
    fun parseDate(date: String?): Date {
        requireNotNull(date) { "date can't be null" }
        try {
            // Only the first 10 characters are parsed, so a full yyyy-MM-dd HH:mm:ss.SSS string
            // yields that day at 00:00.
            val t = if (date.length > 10) date.substring(0, 10) else date
            return dateFormat.parse(t)
        } catch (e: ParseException) {
            // ParseException is rethrown unchecked, so callers need not declare it.
            throw RuntimeException(e)
        }
    }

    fun parseMonth(month: String?): Date {
        requireNotNull(month) { "month can't be null" }
        try {
            // Keeps the yyyy-MM prefix; the result is the first day of that month at 00:00.
            val m = if (month.length > 7) month.substring(0, 7) else month
            return monthFormat.parse(m)
        } catch (e: ParseException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Format yyyy-MM-dd HH:mm:ss.SSS time string into java.util.Date
     *
     * @param time time string
     * @return returns a Date object
     */
    @Suppress("unused")
    fun parseTime(time: String): Date {
        try {
            return timeFormat.parse(time) as Date
        } catch (e: ParseException) {
            throw RuntimeException(e)
        }
    }
}
