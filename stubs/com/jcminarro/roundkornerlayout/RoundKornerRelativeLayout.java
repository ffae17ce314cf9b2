// Replacement for RoundKornerLayout's RoundKornerRelativeLayout, which the registry does not serve: a
// RelativeLayout clipped to rounded corners.
package com.jcminarro.roundkornerlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundKornerRelativeLayout extends RelativeLayout {
    private final RoundKorners corners = new RoundKorners(this);

    public RoundKornerRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Unlike the library, XML corner-radius attributes are ignored; every corner starts at 50 px.
     */
    public RoundKornerRelativeLayout(Context context, AttributeSet attrs) {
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
