// Replacement for budiyev's CircularProgressBar, which the registry does not serve: a ring with an
// arc for progress out of 100, or a spinning arc while indeterminate.
package com.budiyev.android.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

public class CircularProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private boolean indeterminate;
    private int foregroundColor = 0xFF2196F3;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    public void setForegroundStrokeColor(int color) {
        foregroundColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        paint.setColor(0x33000000);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(foregroundColor);
        if (indeterminate) {
            canvas.drawArc(oval, AnimationUtils.currentAnimationTimeMillis() % 1200 * 0.3f, 90, false, paint);
            postInvalidateOnAnimation();
        } else {
            // Progress is measured against a fixed maximum of 100 in this stub, whereas the
            // library's maximum can be set through setMaximum and only defaults to 100.
            canvas.drawArc(oval, -90, 3.6f * Math.max(0, Math.min(100, progress)), false, paint);
        }
    }
}
