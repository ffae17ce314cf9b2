// Replacement for ColorSeekBar (com.rtugeek), which the registry does not serve: a horizontal
// colour gradient with a thumb; dragging picks the colour under the thumb and reports it.
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

public class ColorSeekBar extends View {
    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    /**
     * Fixed gradient: unlike the library, a colorSeeds attribute or an array set by the app is not
     * read.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};
    private static final int MAX_POSITION = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private float fraction;
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        float p = fraction * (COLORS.length - 1);
        int i = Math.min((int) p, COLORS.length - 2);
        return ColorUtils.blendARGB(COLORS[i], COLORS[i + 1], p - i);
    }

    private float left() {
        return getPaddingLeft() + 12 * dp;
    }

    private float right() {
        return getWidth() - getPaddingRight() - 12 * dp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (32 * dp) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float l = left(), r = right();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(l, 0, r, 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(l, cy - 4 * dp, r, cy + 4 * dp, 4 * dp, 4 * dp, paint);
        paint.setShader(null);
        float x = l + fraction * (r - l);
        paint.setColor(getColor());
        canvas.drawCircle(x, cy, 10 * dp, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dp);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(x, cy, 10 * dp, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps a surrounding pager from taking the drag.
        getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP);
        fraction = Math.max(0f, Math.min(1f, (event.getX() - left()) / (right() - left())));
        invalidate();
        if (listener != null)
            listener.onColorChangeListener(Math.round(fraction * MAX_POSITION), 0, getColor());
        return true;
    }
}
