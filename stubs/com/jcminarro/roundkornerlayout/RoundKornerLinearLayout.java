// Replacement for RoundKornerLayout's RoundKornerLinearLayout, which the registry does not serve: a
// LinearLayout clipped to rounded corners.
package com.jcminarro.roundkornerlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundKornerLinearLayout extends LinearLayout {
    private final RoundKorners corners = new RoundKorners(this);

    public RoundKornerLinearLayout(Context context) {
        super(context);
    }

    public RoundKornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(float radius, CornerType cornerType) {
        corners.set(radius, cornerType);
    }

    @Override
    public void draw(Canvas canvas) {
        corners.draw(canvas, () -> super.draw(canvas));
    }
}
