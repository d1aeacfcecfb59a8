/*
 * Draws a square, round progress ring: a full background circle with a rounded-cap arc over it.
 * Stroke width, progress, color, min and max come from XML attributes in init and can be changed
 * later through setters. onMeasure picks the square size and fills mBounds, and onDraw reads
 * mBounds, so the view must be measured before it draws. setProgressWithAnimation relies on the
 * getProgress and setProgress pair to animate the arc.
 */
package com.belnerel.bk.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.belnerel.bk.R;
import com.belnerel.bk.utils.BkUtil;

public class CircleProgressBar extends View {

    private RectF mBounds;
    private Paint bkPaint;
    private Paint progressPaint;

    private float mStrokeWidth = 4;
    private float mProgress = 0;
    private int mMin = 0;
    private int mMax = 100;
    private int   mStartAngle = -90;

    private int mColor = Color.DKGRAY;

    public CircleProgressBar(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        mBounds = new RectF();
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircleProgressBar,
                0, 0);
        try {
            // styleable indices of CircleProgressBar: 0 max, 1 min, 2 progress, 3 thickness, 4 color
            mStrokeWidth = a.getDimension(3, mStrokeWidth);
            mProgress = a.getFloat(2, mProgress);
            mColor = a.getInt(4, mColor);
            mMin = a.getInt(1, mMin);
            mMax = a.getInt(0, mMax);
        } finally {
            a.recycle();
        }

        bkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The background ring color depends on dark mode at the moment the view is built. The XML
        // color attribute affects only the progress arc.
        int bkDrawColor = BkUtil.INSTANCE.isDarkMode() ? Color.parseColor("#333333"):Color.parseColor("#f7f7f7");
        bkPaint.setColor(bkDrawColor);
        bkPaint.setStyle(Paint.Style.STROKE);
        bkPaint.setStrokeWidth(mStrokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(mColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(mStrokeWidth);
        // The round cap applies only to the progress arc. The background ring is a closed oval and
        // has no ends.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getColor() {
        return mColor;
    }

    public int getMax() {
        return mMax;
    }

    public int getMin() {
        return mMin;
    }

    public float getProgress(){ return mProgress; }
    public float getStrokeWidth(){
        return mStrokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(mBounds, bkPaint);

        // The sweep is the fraction of mMax scaled to degrees. For example, progress 25 with max
        // 100 gives 90°. Starting at -90°, the top of the circle, that arc runs clockwise to the 3
        // o'clock point.
        float angle = 360 * mProgress / mMax;
        canvas.drawArc(mBounds, mStartAngle, angle, false, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Both dimensions take the smaller of the offered sizes, so the ring is always a circle
        // and never an ellipse.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);

        // The oval is inset by half the stroke on each side so that the stroke stays inside the
        // view. For example, stroke 4 in a 100 px view gives bounds from 2 to 98.
        mBounds.set(0 + mStrokeWidth / 2, 0 + mStrokeWidth / 2, min - mStrokeWidth / 2, min - mStrokeWidth / 2);
    }

    public void setColor(int color) {
        mColor = color;
        // The background color is recomputed from the current dark-mode state on every color
        // change, not kept from init.
        int bkDrawColor = BkUtil.INSTANCE.isDarkMode() ? Color.parseColor("#333333"):Color.parseColor("#f7f7f7");
        bkPaint.setColor(bkDrawColor);
        progressPaint.setColor(mColor);
        invalidate();
        requestLayout();
    }

    public void setMax(int mMax) {
        this.mMax = mMax;
        invalidate();
    }

    public void setMin(int mMin) {
        this.mMin = mMin;
        invalidate();
    }

    public void setProgress(float progress) {
        this.mProgress = progress;
        invalidate();
    }

    public void setProgressWithAnimation(float progress) {
        // With a single target value, ObjectAnimator reads the start from getProgress and writes
        // each frame through setProgress, which redraws the view. The arc therefore eases from its
        // current value to the target over 1.5 s.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "progress", progress);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.mStrokeWidth = strokeWidth;
        bkPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        invalidate();
        // Re-layout runs onMeasure again, which rebuilds mBounds with the new half-stroke inset.
        requestLayout();
    }
}
