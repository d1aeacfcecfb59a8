// Stands in for the app's absent date-picker module (com.bk.datepicker): YearMonthPicker on NumberPicker wheels.
package com.bk.datepicker.date;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/** A year wheel and a month wheel; months are 1..12. */
public class YearMonthPicker extends LinearLayout {
    public interface OnMonthSelectedListener {
        void onMonthSelected(int year, int month);
    }

    /**
     * The year wheel. Its range and the months' range are fixed in the two wheels' constructors.
     */
    private final YearPicker yearPicker;
    private final NumberPicker monthPicker;
    private OnMonthSelectedListener listener;

    public YearMonthPicker(Context context) {
        this(context, null);
    }

    public YearMonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        yearPicker = new YearPicker(context);
        monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar.MONTH starts at 0, so in March it is 2 and the wheel shows 3.
        monthPicker.setValue(java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1);
        // Blocking descendant focus keeps the wheel's text field from taking focus and raising the
        // keyboard.
        monthPicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        monthPicker.setFormatter(value -> value + "月");
        // Both wheels share this listener, and it reads both values, so turning the year also
        // reports the current month.
        NumberPicker.OnValueChangeListener onChange = (picker, oldVal, newVal) -> {
            if (listener != null) listener.onMonthSelected(getYear(), getMonth());
        };
        yearPicker.setOnValueChangedListener(onChange);
        monthPicker.setOnValueChangedListener(onChange);
        // Equal weights give the year and month wheels the same width.
        addView(yearPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(monthPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setYearMonth(int year, int month) {
        setYearMonth(year, month, true);
    }

    public void setYearMonth(int year, int month, boolean smoothScroll) {
        yearPicker.setSelectedYear(year, smoothScroll);
        // Unlike the year, the month wheel takes no smoothScroll and always jumps.
        monthPicker.setValue(month);
    }

    public int getYear() {
        return yearPicker.getSelectedYear();
    }

    public int getMonth() {
        return monthPicker.getValue();
    }

    /** Told of the wheels the user turns, not of setYearMonth. */
    public void setOnMonthSelectedListener(OnMonthSelectedListener listener) {
        this.listener = listener;
    }
}
