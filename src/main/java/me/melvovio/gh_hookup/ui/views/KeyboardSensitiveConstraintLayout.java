/*
 * Passes each size change to the coordinator layout's shared notifyKeyboard, so both layouts
 * follow one rule: report only when the width stays the same and the height changes by more than
 * 100 dp, with a shrink read as the keyboard showing.
 */
package me.melvovio.gh_hookup.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * ConstraintLayout that reports the soft keyboard showing or hiding, as
 * {@link KeyboardSensitiveCoordinatorLayout} does.
 */
public class KeyboardSensitiveConstraintLayout extends ConstraintLayout {

    /**
     * It can be null, in which case size changes report nothing.
     */
    private KeyboardSensitiveCoordinatorLayout.KeyboardListener keyboardListener;

    public KeyboardSensitiveConstraintLayout(Context context) {
        super(context);
    }

    public KeyboardSensitiveConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardListener(KeyboardSensitiveCoordinatorLayout.KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The layout updates its own size first, and only then is the listener told.
        super.onSizeChanged(w, h, oldw, oldh);
        // An example: a height drop from 1800 to 1000 px at the same width is well over 100 dp on
        // common densities and reports visible.
        KeyboardSensitiveCoordinatorLayout.notifyKeyboard(keyboardListener, w, h, oldw, oldh, getContext());
    }
}
