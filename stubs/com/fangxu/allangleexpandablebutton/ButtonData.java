// Replacement for AllAngleExpandableButton's ButtonData, which the registry does not serve: one
// round icon button with an optional label.
package com.fangxu.allangleexpandablebutton;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ButtonData {
    final Drawable icon;
    final int paddingPx;
    String text;
    int backgroundColor = 0xFF2196F3;

    private ButtonData(Drawable icon, int paddingPx) {
        this.icon = icon;
        this.paddingPx = paddingPx;
    }

    /** paddingDp is the space between the icon and the button's edge. */
    public static ButtonData buildIconButton(Context context, int iconRes, float paddingDp) {
        return new ButtonData(ContextCompat.getDrawable(context, iconRes),
                (int) (paddingDp * context.getResources().getDisplayMetrics().density));
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }
}
