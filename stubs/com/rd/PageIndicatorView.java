// Stand-in for romandanylyk PageIndicatorView (not served by any registry): a row of dots, the selected one filled.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 3 * getResources().getDisplayMetrics().density;
    private int count = 3;
    private int selection;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Only piv_count is read; the library's other piv_ attributes, such as the radius, the
            // colours or the ViewPager to follow, are ignored by this stub.
            count = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "piv_count", count);
        }
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (radius * (4 * count - 2)) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = (getWidth() - radius * (4 * count - 2)) / 2 + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? Color.parseColor("#33B5E5") : Color.parseColor("#DDDDDD"));
            canvas.drawCircle(start + i * 4 * radius, getHeight() / 2f, radius, paint);
        }
    }
}
