/*
 * Draws a segmented ring, one arc for each entry in colors, starting at 12 o'clock and running
 * clockwise, inset by half the stroke so the stroke stays inside the view. setPortionsCount
 * rebuilds the array in the default colour, after which single arcs can be recoloured by index.
 */
package me.melvovio.gh_hookup.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.util.DpUtil;

/**
 * A ring around the story avatar, split into one arc per story, each arc with its own colour.
 */
public class CircleStatusView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int portionsColor;
    /**
     * Empty until a count is set, and while it is empty onDraw draws nothing.
     */
    private int[] colors = new int[0];

    public CircleStatusView(Context context) {
        this(context, null);
    }

    public CircleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default arc colour that setPortionsCount uses.
        portionsColor = getResources().getColor(R.color.colorPrimary);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DpUtil.toPixel(2, context));
    }

    /** Sets the number of arcs; all of them take the portions colour. */
    public void setPortionsCount(int count) {
        colors = new int[count];
        Arrays.fill(colors, portionsColor);
        invalidate();
    }

    public void setPortionsColor(int color) {
        portionsColor = color;
        // Recolours the existing arcs too, not only arcs created later.
        Arrays.fill(colors, color);
        invalidate();
    }

    public void setPortionColorForIndex(int index, int color) {
        // The index must lie in 0 to count minus 1, or the array access throws.
        colors[index] = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = colors.length;
        if (n == 0) return;
        float inset = paint.getStrokeWidth() / 2;
        // With several arcs a 6-degree gap splits them, half on each side; a single arc is a full
        // circle. For 4 arcs each sweep is 90, so arc 0 starts at -87 and covers 84 degrees.
        float gap = n > 1 ? 6 : 0;
        float sweep = 360f / n;
        for (int i = 0; i < n; i++) {
            paint.setColor(colors[i]);
            canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset,
                    -90 + i * sweep + gap / 2, sweep - gap, false, paint);
        }
    }
}
