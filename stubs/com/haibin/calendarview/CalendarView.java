// Stand-in for haibin CalendarView (com.haibin:calendarview, not served by any registry): one month grid, a fling changes the month.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import java.util.HashMap;
import java.util.Map;

/** Weeks start on Sunday. Days with a scheme get a dot in their scheme colour. */
public class CalendarView extends View {
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int MIN_YEAR = 1971;
    private static final int MAX_YEAR = 2055;

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private final java.util.Calendar today = java.util.Calendar.getInstance();
    private final GestureDetector gestures;
    private Map<String, Calendar> schemes = new HashMap<>();
    private OnCalendarSelectListener listener;
    private int year = today.get(java.util.Calendar.YEAR);
    private int month = today.get(java.util.Calendar.MONTH) + 1;
    private int selectedDay = today.get(java.util.Calendar.DAY_OF_MONTH);

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int day = dayAt(e.getX(), e.getY());
                if (day > 0) select(day, true);
                return day > 0;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                // A fling here jumps straight to the next or previous month once the gesture ends,
                // whereas the library pages between months in a ViewPager that follows the finger.
                showMonth(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        this.listener = listener;
    }

    public void setSchemeDate(Map<String, Calendar> schemes) {
        this.schemes = new HashMap<>(schemes);
        invalidate();
    }

    public void clearSchemeDate() {
        schemes.clear();
        invalidate();
    }

    private java.util.Calendar firstOfMonth() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c;
    }

    private Calendar calendarOf(int y, int m, int d) {
        Calendar c = new Calendar();
        c.setYear(y);
        c.setMonth(m);
        c.setDay(d);
        return c;
    }

    /** Moves by the given number of months and selects its first day, or today in the current month. */
    private void showMonth(int delta) {
        java.util.Calendar c = firstOfMonth();
        c.add(java.util.Calendar.MONTH, delta);
        int y = c.get(java.util.Calendar.YEAR);
        int m = c.get(java.util.Calendar.MONTH) + 1;
        if (y < MIN_YEAR || y > MAX_YEAR) {
            if (listener != null) listener.onCalendarOutOfRange(calendarOf(y, m, 1));
            return;
        }
        year = y;
        month = m;
        boolean current = y == today.get(java.util.Calendar.YEAR) && m == today.get(java.util.Calendar.MONTH) + 1;
        select(current ? today.get(java.util.Calendar.DAY_OF_MONTH) : 1, false);
    }

    private void select(int day, boolean isClick) {
        selectedDay = day;
        invalidate();
        if (listener != null) listener.onCalendarSelect(calendarOf(year, month, day), isClick);
    }

    private float cellHeight() {
        return 44 * density;
    }

    /** The day of this month under the point, or 0 for the week row and empty cells. */
    private int dayAt(float x, float y) {
        int row = (int) (y / cellHeight()) - 1;
        int column = (int) (x / (getWidth() / 7f));
        if (row < 0 || column < 0 || column > 6) return 0;
        java.util.Calendar c = firstOfMonth();
        int day = row * 7 + column - (c.get(java.util.Calendar.DAY_OF_WEEK) - 1) + 1;
        return day >= 1 && day <= c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) ? day : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (cellHeight() * 7), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        float cellHeight = cellHeight();
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
        textPaint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], cellWidth * (i + 0.5f), cellHeight / 2 - textOffset, textPaint);
        }
        java.util.Calendar c = firstOfMonth();
        int offset = c.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        int days = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        boolean currentMonth = year == today.get(java.util.Calendar.YEAR) && month == today.get(java.util.Calendar.MONTH) + 1;
        for (int day = 1; day <= days; day++) {
            int cell = offset + day - 1;
            float cx = cellWidth * (cell % 7 + 0.5f);
            float cy = cellHeight * (cell / 7 + 1.5f);
            boolean selected = day == selectedDay;
            if (selected) {
                paint.setColor(Color.parseColor("#3D7EFF"));
                canvas.drawCircle(cx, cy, Math.min(cellWidth, cellHeight) * 0.4f, paint);
            }
            boolean isToday = currentMonth && day == today.get(java.util.Calendar.DAY_OF_MONTH);
            textPaint.setColor(selected ? Color.WHITE : isToday ? Color.parseColor("#3D7EFF") : Color.DKGRAY);
            canvas.drawText(String.valueOf(day), cx, cy - textOffset, textPaint);
            Calendar scheme = schemes.get(calendarOf(year, month, day).toString());
            if (scheme != null) {
                paint.setColor(scheme.getSchemeColor());
                canvas.drawCircle(cx, cy + cellHeight * 0.3f, 2 * density, paint);
            }
        }
    }
}
