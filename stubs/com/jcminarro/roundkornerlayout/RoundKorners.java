// Part of the replacement for RoundKornerLayout (not served): clips a layout to a rounded rectangle.
package com.jcminarro.roundkornerlayout;

import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;

import java.util.Arrays;

final class RoundKorners {
    /** Corner radius in px of the corners the app does not set; 50 is the radius its code uses. */
    private static final float DEFAULT_RADIUS = 50f;
    private final View view;
    private final float[] radii = new float[8];
    private final Path path = new Path();

    RoundKorners(View view) {
        this.view = view;
        view.setWillNotDraw(false);
        Arrays.fill(radii, DEFAULT_RADIUS);
    }

    void set(float radius, CornerType type) {
        radii[type.ordinal() * 2] = radii[type.ordinal() * 2 + 1] = radius;
        view.invalidate();
    }

    void draw(Canvas canvas, Runnable draw) {
        path.reset();
        path.addRoundRect(0, 0, view.getWidth(), view.getHeight(), radii, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(path);
        draw.run();
        canvas.restoreToCount(save);
    }
}
