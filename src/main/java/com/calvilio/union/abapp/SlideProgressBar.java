/*
 * Draws a horizontal bar in one pass: a rail over the whole view, then a thumb from the left edge
 * to progress/max of the width. Both shapes get a half-height corner radius unless roundRect is
 * off. Each setter stores its value and calls invalidate, so the next onDraw picks it up. One
 * Paint and one RectF are reused on every draw, and only their colour and bounds change.
 */
package com.calvilio.union.abapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 进度条：整条宽度画滑轨，滑块从左边画到 progress/max 处；默认两端为半圆角
 */
public class SlideProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int slideRailColor;
    private int thumbColor;
    private boolean roundRect = true;

    private int max = 100;
    private int progress;

    public SlideProgressBar(Context context) {
        super(context);
    }

    public void setSlideRailColor(int slideRailColor) {
        this.slideRailColor = slideRailColor;
        invalidate();
    }

    public void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
        invalidate();
    }

    public void setRoundRect(boolean roundRect) {
        this.roundRect = roundRect;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // A radius of half the height makes each end a semicircle; a 10 px tall bar gets radius 5.
        float radius = roundRect ? height / 2f : 0;

        //滑轨
        paint.setColor(slideRailColor);
        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);

        //滑块
        if (max > 0) {
            paint.setColor(thumbColor);
            // Float division keeps the fraction: width 100, progress 100 and max 200 give a thumb
            // 50 px wide. Progress is not clamped, so above max the thumb reaches the right edge
            // or goes past it.
            rect.set(0, 0, width * progress / (float) max, height);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
