// Stands in for the app's absent date-picker module (com.bk.datepicker): DayPicker on NumberPicker wheels.
package com.bk.datepicker.date;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/** A wheel of the days 1..maxDay of a month. */
public class DayPicker extends NumberPicker {
    public DayPicker(Context context) {
        this(context, null);
    }

    public DayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(1);
        setMaxValue(31);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setFormatter(value -> value + "日");
    }

    /** A selected day beyond the new last day moves to the last day. */
    public void setMaxDay(int maxDay) {
        setMaxValue(maxDay);
    }

    public void setSelectedDay(int day, boolean smoothScroll) {
        setValue(day);
    }

    public int getSelectedDay() {
        return getValue();
    }
}
