/*
 * Progress bar view that replaces the standard drawing with its own ring in onDraw, reusing one
 * paint and one oval on every frame.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.qualario.jetblackpro.utils.hardware.ConvertUtil;

/**
 * Determinate progress bar drawn as a ring: the arc grows with the progress. While the progress
 * is 0 a quarter arc turns round, so the view also serves as a busy indicator.
 */
public class CircularProgressBar extends ProgressBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style makes the bar determinate, so getProgress and getMax hold the
        // values the ring draws.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ConvertUtil.convertDpToPixel(context, 3));
        paint.setColor(Color.GRAY);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke, because the stroke is centred on the oval's edge
        // and would otherwise spill past the padding.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        // A faint full ring is drawn first as the track, and the paint is then made opaque for the
        // arc.
        paint.setAlpha(64);
        canvas.drawOval(oval, paint);
        paint.setAlpha(255);
        if (getProgress() > 0) {
            // The arc starts at -90 degrees, the top, and sweeps clockwise; e.g. progress 25 of
            // max 100 gives 90 degrees.
            canvas.drawArc(oval, -90, 360f * getProgress() / getMax(), false, paint);
        } else {
            // The start angle advances one degree per 3 ms of uptime, a full turn every 1080 ms,
            // and the redraw request keeps the spin going for as long as the progress stays 0.
            canvas.drawArc(oval, (SystemClock.uptimeMillis() / 3) % 360, 90, false, paint);
            postInvalidateOnAnimation();
        }
    }
}
