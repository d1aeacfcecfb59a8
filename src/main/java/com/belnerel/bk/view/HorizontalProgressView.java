/*
 * Draws a horizontal pill-shaped bar: a background rounded rectangle, then a rounded fill whose
 * width is the bar width times progress times animatedFraction. onSizeChanged creates bounds and
 * clipBounds, which onDraw uses, so the view must be sized before it draws. The setProgress
 * overloads store the value and then either redraw at once or run startAnimation. startAnimation
 * moves animatedFraction from 0 to 1, so the fill grows from empty to its target width.
 */
package com.belnerel.bk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.belnerel.bk.utils.BkUtil;

public class HorizontalProgressView extends View {
  // 画笔
  private Paint paint;
  // [0,1]
  private float progress;
  // 背景色
  private int bgColor = 0xfff8f8f8;
  // 进度色
  private int progressColor = 0xffffa500;
  // 圆角path
  private Path path;
  private RectF bounds;
  private RectF clipBounds;
  private int width;
  private int height;
  private int padding = 2;

  /**
   * Starts at 1 so that a bar set without animation draws at full target width. After an animation
   * ends it stays at 1.
   */
  private float animatedFraction = 1.0f;
  private ValueAnimator animator;

  public HorizontalProgressView(Context context) {
    super(context);

    init(context, null);
  }

  public HorizontalProgressView(Context context,
                                AttributeSet attrs) {
    super(context, attrs);

    init(context, attrs);
  }

  public HorizontalProgressView(Context context,
                                AttributeSet attrs,
                                int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);

    path = new Path();

    setLayerType(LAYER_TYPE_SOFTWARE, null);

    bgColor = BkUtil.INSTANCE.isDarkMode() ? Color.parseColor("#333333"):Color.parseColor("#f7f7f7");
  }

  /**
   * One animator is created lazily and reused. A call during a running animation first ends it,
   * which jumps the fraction to 1, then restarts from 0 over 1000 ms.
   */
  private void startAnimation() {
    if (animator == null) {
      animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(1000);
      animator.setInterpolator(new LinearInterpolator());
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          animatedFraction = (float) animation.getAnimatedValue();
          postInvalidate();
        }
      });
    } else {
      animator.end();
    }
    animator.start();
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Progress outside [0,1] draws nothing at all, not even the background track.
    if (progress < 0 || progress > 1) {
      return;
    }
    // 背景色
    paint.setColor(bgColor);
    paint.setStyle(Paint.Style.FILL);
    // A corner radius of half the height gives fully round ends; for example, height 20 gives
    // radius 10.
    canvas.drawRoundRect(bounds, height >> 1, height >> 1, paint);

    // For example, width 200, progress 0.5 and fraction 0.4 give a fill 40 px wide.
    clipBounds.set(0, 0, width * progress * animatedFraction, height);
    canvas.clipRect(clipBounds, Region.Op.INTERSECT);

    paint.setColor(progressColor);
    paint.setStyle(Paint.Style.FILL);
    // The fill uses the same half-height radius, so its right edge is rounded like the track's
    // ends.
    canvas.drawRoundRect(clipBounds, height >> 1, height >> 1, paint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // width and height are kept for onDraw, which derives the fill width and corner radius from
    // them.
    width = w;
    height = h;
    bounds = new RectF(0, 0, width, height);
    RectF rect = new RectF(padding, padding, width - padding, height - padding);
    // Create a rounded rect path
    path.addRoundRect(bounds, height >> 1, height >> 1, Path.Direction.CCW);
    clipBounds = new RectF();
  }

  public void setBgColor(int bgColor) {
    this.bgColor = bgColor;
    postInvalidate();
  }

  public void setProgressColor(int progressColor) {
    this.progressColor = progressColor;
    postInvalidate();
  }

  public void setProgress(float progress, boolean isAnimate) {
    this.progress = progress;
    if (isAnimate) {
      startAnimation();
    } else {
      postInvalidate();
    }
  }

  /**
   * 设置进度
   *
   * @param progress     0-1之间
   * @param progressColor 进度颜色
   * @param isAnimate    是否开启动画
   */
  public void setProgress(float progress, int progressColor, boolean isAnimate) {
    this.progress = progress;
    this.progressColor = progressColor;
    if (isAnimate) {
      startAnimation();
    } else {
      postInvalidate();
    }

  }
}
