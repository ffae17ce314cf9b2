package me.melvovio.gh_hookup.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import me.melvovio.gh_hookup.util.DpUtil;

/**
 * CoordinatorLayout that reports the soft keyboard showing or hiding. With adjustResize the window
 * shrinks or grows by the keyboard height, so a large height-only change is taken as the keyboard.
 */
public class KeyboardSensitiveCoordinatorLayout extends CoordinatorLayout {

    public interface KeyboardListener {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    private KeyboardListener keyboardListener;

    public KeyboardSensitiveCoordinatorLayout(Context context) {
        super(context);
    }

    public KeyboardSensitiveCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notifyKeyboard(keyboardListener, w, h, oldw, oldh, getContext());
    }

    static void notifyKeyboard(KeyboardListener listener, int w, int h, int oldw, int oldh, Context context) {
        if (listener != null && oldh > 0 && w == oldw
                && Math.abs(h - oldh) > DpUtil.toPixel(100, context)) {
            listener.onKeyboardVisibilityChanged(h < oldh);
        }
    }
}
