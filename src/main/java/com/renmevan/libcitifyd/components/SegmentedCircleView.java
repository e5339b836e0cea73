/*
 * Draws a ring split into segmentCount arcs with gaps between them, over a white disc whose
 * opacity is bgAlpha. It can also animate the arcs appearing one by one, followed by the disc
 * fading in. recalc caches the geometry in a Measurement built from the view width, the density
 * and the stroke and separator settings. It reruns on layout, on global layout and from the
 * geometry setters. Animation progress lives in State: a possibly fractional segment count and a
 * 0..1 alpha. A Handler advances the count while a ValueAnimator drives the fade, and draw reads
 * both.
 */
package com.renmevan.libcitifyd.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;

import com.facebook.react.views.view.ReactViewGroup;

public class SegmentedCircleView extends ReactViewGroup implements ViewTreeObserver.OnGlobalLayoutListener {

  private float separatorLengthDip;
  private int segmentCount;
  private float strokeWidth;
  private int color;

  private State state;
  private Measurement measurement;

  private int segmentAnimationDuration;
  int backgroundAnimationDuration;

  /**
   * Created with the constructing thread's looper, so the segment frames run on that thread.
   */
  private Handler mHandler = new Handler();
  private ValueAnimator mBackgroundAnimator;

  public SegmentedCircleView(Context context) {
    super(context);
    initialize();
  }

  /**
   * Segments appear one every segmentDuration/segmentCount ms, e.g. 1200 / 12 = 100 ms each. The
   * background then fades from 0 to 1 over backgroundDuration ms, starting after segmentDuration
   * ms.
   */
  public void animateWithDuration(int segmentDuration, int backgroundDuration) {
    this.segmentAnimationDuration = segmentDuration;
    this.backgroundAnimationDuration = backgroundDuration;

    // A previous animation's frames and fade stop, so they do not advance the new state.
    mHandler.removeCallbacksAndMessages(null);
    if (mBackgroundAnimator != null) {
      mBackgroundAnimator.cancel();
    }
    state = new State();
    recalc();

    // The first segment appears only after one interval has passed, not at once.
    scheduleAnimationFrame();

    ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
    mBackgroundAnimator = anim;
    anim.setDuration(this.backgroundAnimationDuration);
    anim.setStartDelay(this.segmentAnimationDuration);
    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        state.bgAlpha = (float) valueAnimator.getAnimatedValue();
        invalidate();
      }
    });
    anim.start();
  }

  /**
   * The delay uses integer division: 1000 ms over 12 segments gives 83 ms, with the remainder
   * dropped. A segmentCount of zero throws ArithmeticException here.
   */
  void scheduleAnimationFrame() {
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        animationFrame();
      }
    }, this.segmentAnimationDuration / segmentCount);
  }

  /**
   * Each frame adds one whole segment, and the chain stops once the count reaches segmentCount.
   * With 12 segments that is 12 frames.
   */
  void animationFrame() {
    state.currentSegmentCount++;
    invalidate();

    if (state.currentSegmentCount < segmentCount) {
      scheduleAnimationFrame();
    }

  }

  /**
   * color stays 0, fully transparent, until setColor runs, so segments draw invisibly by default.
   */
  void initialize() {
    segmentCount = 12;
    separatorLengthDip = 5;
    strokeWidth = 5;
    state = new State();
    setWillNotDraw(false);
    // The listener stays registered, so every layout pass of the tree rebuilds the measurement.
    getViewTreeObserver().addOnGlobalLayoutListener(this);
  }

  public void setSegmentCount(int segmentCount) {
    this.segmentCount = segmentCount;
    recalc();
  }

  public void setSeparatorLengthDip(float separatorLengthDip) {
    this.separatorLengthDip = separatorLengthDip;
    recalc();
  }

  public void setStrokeWidth(float strokeWidth) {
    this.strokeWidth = strokeWidth;
    recalc();
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  /**
   * Fractional values are allowed: 2.5 draws two full segments and a third at half alpha.
   */
  public void setCurrentSegmentCount(float currentSegmentCount) {
    state.currentSegmentCount = currentSegmentCount;
    this.invalidate();
  }

  public void setBackgroundAlpha(float bgAlpha) {
    state.bgAlpha = bgAlpha;
    this.invalidate();
  }

  /**
   * The view is treated as a square of side getWidth; height is ignored. separatorAngle is a
   * fraction of a full turn. For a 100 px view, stroke 5 and density 2: effectiveRadius is 45,
   * circumference about 282.7, separator 10 px. The fraction is about 0.0354, so radsPerSeparator
   * is about 0.222 rad (12.7°). radsPerSegment for 12 segments is 30°.
   */
  void recalc() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();

    float viewWidth = getWidth();

    measurement = new Measurement();
    measurement.scale = metrics.density;

    measurement.center = new PointF(viewWidth / 2, viewWidth / 2);
    measurement.radius = viewWidth / 2;
    measurement.effectiveRadius = measurement.radius - strokeWidth;
    measurement.strokeWidth = strokeWidth * metrics.density;
    measurement.separatorLengthPx = separatorLengthDip * metrics.density;

    float circumference = 2 * (float) Math.PI * measurement.effectiveRadius;
    float separatorAngle = measurement.separatorLengthPx / circumference;

    measurement.radsPerSegment = 2 * (float) Math.PI / segmentCount;
    measurement.radsPerSeparator = separatorAngle * 2 * (float) Math.PI;

    invalidate();
  }

  /**
   * The result is in degrees. Each segment starts half a separator into its slot and ends half a
   * separator before the next, so each gap is one whole separator. With 30° slots and 12.7° gaps,
   * segment 0 spans about 6.4° to 23.6°.
   */
  float startAngleForSegment(int segment) {
    return (segment * measurement.radsPerSegment + measurement.radsPerSeparator / 2) * 180 / (float) Math.PI;
  }

  float endAngleForSegment(int segment) {
    return ((segment + 1) * measurement.radsPerSegment - measurement.radsPerSeparator / 2) * 180 / (float) Math.PI;
  }

  void drawSegment(int segment, float alpha, Canvas canvas) {
    // Canvas arcs start at three o'clock; subtracting 90 puts segment 0 at twelve o'clock, running
    // clockwise.
    float start = startAngleForSegment(segment) - 90;
    float end = endAngleForSegment(segment) - 90;

    float sweepAngle = end - start;

    float insetPoint = measurement.strokeWidth / 2;
    // The oval is inset by half the stroke on every side, so the ring is centred on the view.
    float outsetPoint = measurement.radius * 2 - insetPoint;
    RectF oval = new RectF(insetPoint, insetPoint, outsetPoint, outsetPoint);

    Path line = new Path();
    line.addArc(oval, start, sweepAngle);

    Paint paint = new Paint();
    // The segment alpha scales the colour's own alpha: a colour alpha of 200 at segment alpha 0.5
    // gives 100.
    float segmentAlpha = Color.alpha(this.color);
      int finalAlpha = (int)((alpha * (segmentAlpha / 255)) * 255);
      int finalColor = Color.argb(finalAlpha, Color.red(this.color), Color.green(this.color), Color.blue(this.color));
      paint.setColor(finalColor);
    paint.setStrokeWidth(measurement.strokeWidth);
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);
    canvas.drawPath(line, paint);

  }

  void drawBackground(Canvas canvas) {
    // bgAlpha maps into the top byte while RGB stays white: 0.5 gives 127, the truncation of
    // 127.5.
    int bgColor = ((int)(state.bgAlpha * 0xff)) << 24 | 0xffffff;
    Paint paint = new Paint();
    paint.setColor(bgColor);
    paint.setAntiAlias(true);
    canvas.drawCircle(measurement.center.x, measurement.center.y, measurement.radius, paint);
  }

  @Override
  public void draw(Canvas canvas) {
    // Until recalc has run nothing is drawn, and super.draw is skipped too, so children don't draw
    // either.
    if (measurement == null) return;
    int wholeSegmentCount = (int)Math.floor(state.currentSegmentCount);
    // A fractional count draws the next segment once, at that partial alpha.
    float leftover = state.currentSegmentCount - wholeSegmentCount;
    // The disc goes first, so the segments show over it.
    drawBackground(canvas);
    for(int i = 0; i < wholeSegmentCount; i++) {
      drawSegment(i, 1, canvas);
    }
    if (leftover > 0) {
      drawSegment(wholeSegmentCount, leftover, canvas);
    }
    // Drawn last, so children and the base view's own drawing appear above the ring.
    super.draw(canvas);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    recalc();
  }

  @Override
  public void onGlobalLayout() {
    recalc();
  }

  private class State {
    private float currentSegmentCount;
    private float bgAlpha;
  }

  private class Measurement {
    public float scale;
    public PointF center;
    public float radius;
    public float strokeWidth;

    float effectiveRadius;
    float separatorLengthPx;
    float radsPerSegment;
    float radsPerSeparator;
  }

}
