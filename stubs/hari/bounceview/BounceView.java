// Replacement for BounceView (hari.bounceview), which the registry does not serve: views shrink
// while pressed, dialogs bounce in when shown.
package hari.bounceview;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public class BounceView {
    public static void addAnimTo(View view) {
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN)
                v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                v.animate().scaleX(1f).scaleY(1f).setDuration(100);
            return false;
        });
    }

    public static void addAnimTo(Dialog dialog) {
        dialog.setOnShowListener(d -> bounce(dialog));
        if (dialog.isShowing()) bounce(dialog);
    }

    private static void bounce(Dialog dialog) {
        View view = dialog.getWindow().getDecorView();
        view.setScaleX(0.8f);
        view.setScaleY(0.8f);
        view.animate().scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator()).setDuration(250);
    }
}
