/*
 * Draws a round button: a translucent dark disc that fills the view's smaller side, and, once
 * started, a faint full ring with a white arc on top whose length follows the progress. The
 * setters only store state and call invalidate, so onDraw reads the fields at the next frame.
 */
package com.dorvivel.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round button behind the download icon: a dark disc, and while started a ring that fills with
 * the progress (0 to 100).
 */
public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always within 0 to 100 because setProgress clamps it.
     */
    private float progress;
    private boolean started;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 3 dp stroke in pixels; onDraw also uses it to pull the ring inward.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Clamping keeps the arc within one turn, so 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgressStarted(boolean started) {
        this.started = started;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()), stroke = paint.getStrokeWidth();
        // The radius is cut by half the stroke so the stroke's outer edge meets the disc edge
        // instead of being clipped.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2 - stroke / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawCircle(cx, cy, size / 2, paint);
        // Before the start only the disc is drawn.
        if (!started) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x44FFFFFF);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(0xFFFFFFFF);
        // The arc starts at -90 degrees (12 o'clock) and sweeps clockwise by progress times 3.6,
        // so progress 25 gives 90 degrees, a quarter turn.
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -90, progress * 3.6f, false, paint);
    }
}
