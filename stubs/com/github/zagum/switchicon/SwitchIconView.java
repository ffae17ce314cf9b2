// Replacement for SwitchIcon's SwitchIconView, which the registry does not serve: an ImageView
// that is off (faded and struck through) until enabled.
package com.github.zagum.switchicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SwitchIconView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean iconEnabled;

    public SwitchIconView(Context context) {
        this(context, null);
    }

    public SwitchIconView(Context context, AttributeSet attrs) {
        // The attributes go only to the image view; the library's si_ attributes, including the
        // starting state and the tint and dash colours, are not read, so every view starts
        // disabled with a white dash.
        super(context, attrs);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFFFFFFFF);
        setAlpha(0.5f);
    }

    public boolean isIconEnabled() {
        return iconEnabled;
    }

    public void setIconEnabled(boolean enabled) {
        setIconEnabled(enabled, false);
    }

    public void setIconEnabled(boolean enabled, boolean animate) {
        iconEnabled = enabled;
        float alpha = enabled ? 1f : 0.5f;
        if (animate) animate().alpha(alpha).setDuration(150);
        else setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!iconEnabled)
            canvas.drawLine(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom(), paint);
    }
}
