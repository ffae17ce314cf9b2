/*
 * Fills the view with a diagonal gradient from the dark to the plain primary colour, clipped by a
 * path whose bottom edge is a cubic wave. Both are rebuilt in onSizeChanged, so onDraw only
 * paints.
 */
package me.melvovio.gh_hookup.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import me.melvovio.gh_hookup.R;

/**
 * Decorative header: a primary-colour gradient whose lower edge is a wave.
 */
public class FrissonView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public FrissonView(Context context) {
        this(context, null);
    }

    public FrissonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        paint.setShader(new LinearGradient(0, 0, w, h, getResources().getColor(R.color.colorPrimaryDark),
                getResources().getColor(R.color.colorPrimary), Shader.TileMode.CLAMP));
        // The wave amplitude is 15% of the height; for h = 200 it is 30, so both side edges end at
        // 170 and the control points sit at 230 and 110.
        float wave = h * 0.15f;
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(0, h - wave);
        // The curve runs from the left edge to the right edge at the same height, dipping below it
        // near the first control point and rising near the second.
        path.cubicTo(w * 0.25f, h + wave, w * 0.5f, h - 3 * wave, w, h - wave);
        path.lineTo(w, 0);
        // Closing along the top edge makes the shape a filled region.
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
