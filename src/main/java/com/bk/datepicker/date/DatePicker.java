// Stands in for the app's absent date-picker module (com.bk.datepicker): DatePicker on NumberPicker wheels.
package com.bk.datepicker.date;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Year, month (1..12) and day wheels; the day wheel ends on the last day of the chosen month. */
public class DatePicker extends LinearLayout {
    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }

    private final YearMonthPicker yearMonthPicker;
    private final DayPicker dayPicker;
    private OnDateSelectedListener listener;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        yearMonthPicker = new YearMonthPicker(context);
        dayPicker = new DayPicker(context);
        // Today's day goes in before the day range is set; updateMaxDay then lowers it if the
        // month is shorter.
        dayPicker.setValue(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH));
        updateMaxDay();
        // The day range is recomputed before the listener hears, so the reported day fits the new
        // month.
        yearMonthPicker.setOnMonthSelectedListener((year, month) -> {
            updateMaxDay();
            notifySelected();
        });
        dayPicker.setOnValueChangedListener((picker, oldVal, newVal) -> notifySelected());
        // Weights 2 and 1: the year-month view holds two wheels, so all three wheels get about
        // equal width.
        addView(yearMonthPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        addView(dayPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    private void updateMaxDay() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // clear removes the current time fields so only the date set next counts.
        calendar.clear();
        // Calendar months start at 0, hence getMonth() - 1. Day 1 keeps a short month from rolling
        // over: for 2024 and month 2, getActualMaximum gives 29.
        calendar.set(getYear(), getMonth() - 1, 1);
        dayPicker.setMaxDay(calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
    }

    private void notifySelected() {
        if (listener != null) listener.onDateSelected(getYear(), getMonth(), getDay());
    }

    public void setDate(int year, int month, int day) {
        setDate(year, month, day, true);
    }

    public void setDate(int year, int month, int day, boolean smoothScroll) {
        // Year and month go first, so the day range is computed for the new month before the day
        // is set.
        yearMonthPicker.setYearMonth(year, month, smoothScroll);
        updateMaxDay();
        // The day is set against the range that updateMaxDay just gave it.
        dayPicker.setSelectedDay(day, smoothScroll);
    }

    public int getYear() {
        return yearMonthPicker.getYear();
    }

    public int getMonth() {
        return yearMonthPicker.getMonth();
    }

    public int getDay() {
        return dayPicker.getSelectedDay();
    }

    /** Told of the wheels the user turns, not of setDate. */
    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }
}
