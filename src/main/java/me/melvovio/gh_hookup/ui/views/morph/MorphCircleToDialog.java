/*
 * Runs, alongside ChangeBounds' move-and-resize animator, an outline animation and an alpha fade
 * of each direct child. A one-element array holds the progress from circle (0) to card (1); the
 * ValueAnimator writes it and invalidates the outline, and the outline provider reads it each
 * frame. toCircle sets the direction: false runs 0 to 1 with the children fading in, true runs 1
 * to 0 with them fading out.
 */
package me.melvovio.gh_hookup.ui.views.morph;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Outline;
import android.transition.ChangeBounds;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import java.util.ArrayList;
import java.util.List;

import me.melvovio.gh_hookup.util.DpUtil;

/**
 * Shared-element transition: moves and resizes like ChangeBounds while the target's outline goes
 * from a circle to a rounded card and its content fades in. {@link MorphDialogToCircle} runs it
 * backwards.
 */
public class MorphCircleToDialog extends ChangeBounds {

    private final boolean toCircle;

    public MorphCircleToDialog() {
        this(false);
    }

    MorphCircleToDialog(boolean toCircle) {
        this.toCircle = toCircle;
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        Animator bounds = super.createAnimator(sceneRoot, startValues, endValues);
        // With no bounds animation or no end view there is nothing to morph, so the plain result
        // is returned.
        if (bounds == null || endValues == null) return bounds;
        View view = endValues.view;
        float cardRadius = DpUtil.toPixel(8, view.getContext());
        // An array lets both the lambda and the anonymous provider read and change the progress.
        float[] card = {toCircle ? 1 : 0};
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                float circle = Math.min(v.getWidth(), v.getHeight()) / 2f;
                // The radius blends from half the shorter side to the card radius. For a 100×60
                // view at 0.5 progress with an 8 px card radius: 30 + (8 − 30) × 0.5 = 19.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), circle + (cardRadius - circle) * card[0]);
            }
        });
        // Clipping makes the children follow the rounded outline as it changes.
        view.setClipToOutline(true);
        ValueAnimator shape = ValueAnimator.ofFloat(card[0], 1 - card[0]);
        shape.addUpdateListener(a -> {
            card[0] = (float) a.getAnimatedValue();
            view.invalidateOutline();
        });
        List<Animator> animators = new ArrayList<>();
        animators.add(bounds);
        animators.add(shape);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // card[0] still holds the start value here, because the shape animator has not run
                // yet.
                animators.add(ObjectAnimator.ofFloat(group.getChildAt(i), View.ALPHA, card[0], 1 - card[0]));
            }
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        return set;
    }
}
