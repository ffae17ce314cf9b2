// Replacement for StepView (com.shuhart), which the registry does not serve: numbered circles
// joined by lines; steps before the current one (and the current one once done) are filled.
package com.shuhart.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lays out a fixed four steps evenly across the padded width, as circles of 12 dp radius joined by
 * lines at the vertical centre.
 */
public class StepView extends View {
    private static final int ACCENT = 0xFF2196F3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    // Layouts cannot pass the library's step attributes here; the sign-in flow has four steps.
    private final int stepCount = 4;
    private int currentStep;
    private boolean done;

    public StepView(Context context) {
        this(context, null);
    }

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * dp);
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public int getStepCount() {
        return stepCount;
    }

    /**
     * The animate flag is ignored and the view just redraws, unlike the library, which animates
     * the move to the new step.
     */
    public void go(int step, boolean animate) {
        currentStep = Math.max(0, Math.min(step, stepCount - 1));
        done = false;
        invalidate();
    }

    public void done(boolean done) {
        this.done = done;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (32 * dp) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = 12 * dp;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = getPaddingLeft() + r, step = (getWidth() - getPaddingRight() - r - left) / (stepCount - 1);
        paint.setStrokeWidth(2 * dp);
        for (int i = 0; i < stepCount; i++) {
            float cx = left + i * step;
            boolean filled = i < currentStep || (i == currentStep && done);
            paint.setColor(i <= currentStep ? ACCENT : Color.LTGRAY);
            if (i > 0) canvas.drawLine(cx - step + r, cy, cx - r, cy, paint);
            paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(filled ? Color.WHITE : i == currentStep ? ACCENT : Color.GRAY);
            canvas.drawText(String.valueOf(i + 1), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
