// Replacement for MeowBottomNavigation, which the registry does not serve: a row of icons; the
// shown one sits in a filled circle, each can carry a count badge, and tapping one shows it.
package com.etebarian.meowbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MeowBottomNavigation extends LinearLayout {
    public static class Model {
        private final int id;
        private final int icon;

        public Model(int id, int icon) {
            this.id = id;
            this.icon = icon;
        }

        public int getId() {
            return id;
        }
    }

    private final List<Model> models = new ArrayList<>();
    private final float dp;
    private Function1<? super Model, Unit> onShowListener;

    public MeowBottomNavigation(Context context) {
        this(context, null);
    }

    public MeowBottomNavigation(Context context, AttributeSet attrs) {
        // The attributes go only to LinearLayout; the library's own mbn_ colour attributes are not
        // read, so the fixed background, circle and badge colours set in this class always apply.
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        if (getBackground() == null) setBackgroundColor(0xFF263238);
    }

    public void add(Model model) {
        models.add(model);
        FrameLayout cell = new FrameLayout(getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(model.icon);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        int size = (int) (44 * dp);
        cell.addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        TextView badge = new TextView(getContext());
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (18 * dp));
        badge.setBackground(circle(Color.RED));
        badge.setVisibility(GONE);
        cell.addView(badge, new FrameLayout.LayoutParams((int) (18 * dp), (int) (18 * dp), Gravity.CENTER));
        badge.setTranslationX(14 * dp);
        badge.setTranslationY(-14 * dp);
        cell.setOnClickListener(v -> show(model.id, true));
        addView(cell, new LayoutParams(0, (int) (56 * dp), 1f));
    }

    public void setOnShowListener(Function1<? super Model, Unit> listener) {
        onShowListener = listener;
    }

    public void show(int id, boolean animate) {
        for (int i = 0; i < models.size(); i++) {
            View icon = ((FrameLayout) getChildAt(i)).getChildAt(0);
            boolean shown = models.get(i).id == id;
            icon.setBackground(shown ? circle(0xFF2196F3) : null);
            if (shown && animate) {
                icon.setScaleX(0.6f);
                icon.setScaleY(0.6f);
                icon.animate().scaleX(1f).scaleY(1f).setDuration(200);
            }
            if (shown && onShowListener != null) onShowListener.invoke(models.get(i));
        }
    }

    public void setCount(int id, String count) {
        TextView badge = badge(id);
        if (badge == null) return;
        badge.setText(count);
        badge.setVisibility(VISIBLE);
    }

    public void clearCount(int id) {
        TextView badge = badge(id);
        if (badge != null) badge.setVisibility(GONE);
    }

    private TextView badge(int id) {
        for (int i = 0; i < models.size(); i++)
            if (models.get(i).id == id) return (TextView) ((FrameLayout) getChildAt(i)).getChildAt(1);
        return null;
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }
}
