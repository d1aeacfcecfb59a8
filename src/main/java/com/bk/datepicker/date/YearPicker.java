// Stands in for the app's absent date-picker module (com.bk.datepicker): YearPicker on NumberPicker wheels.
package com.bk.datepicker.date;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/** A wheel of years. */
public class YearPicker extends NumberPicker {
    public YearPicker(Context context) {
        this(context, null);
    }

    public YearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(1900);
        setMaxValue(2100);
        setValue(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        setWrapSelectorWheel(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setFormatter(value -> value + "年");
    }

    /** NumberPicker has no scroll animation, so the wheel always jumps. */
    public void setSelectedYear(int year, boolean smoothScroll) {
        setValue(year);
    }

    public int getSelectedYear() {
        return getValue();
    }
}
