// Replacement for Alerter (com.tapadoo), which the registry does not serve: a banner laid over the
// top of the activity for the given time; a tap closes it and calls the click listener.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alerter {
    private final Activity activity;
    private CharSequence title;
    private CharSequence text;
    private int iconRes;
    private int backgroundRes;
    private long duration = 3000;
    private View.OnClickListener onClickListener;

    private Alerter(Activity activity) {
        this.activity = activity;
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public Alerter setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public Alerter setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public Alerter setBackgroundResource(int backgroundRes) {
        this.backgroundRes = backgroundRes;
        return this;
    }

    public Alerter setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
        return this;
    }

    public void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * dp);
        int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        LinearLayout banner = new LinearLayout(activity);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(pad, pad + (statusBarId > 0 ? activity.getResources().getDimensionPixelSize(statusBarId) : 0), pad, pad);
        banner.setBackgroundColor(0xFF4CAF50);
        if (backgroundRes != 0) banner.setBackgroundResource(backgroundRes);
        if (iconRes != 0) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconRes);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (36 * dp), (int) (36 * dp));
            params.rightMargin = pad;
            banner.addView(icon, params);
        }
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(label(title, Typeface.BOLD));
        texts.addView(label(text, Typeface.NORMAL));
        banner.addView(texts);
        banner.setOnClickListener(v -> {
            decor.removeView(banner);
            if (onClickListener != null) onClickListener.onClick(v);
        });
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        banner.setAlpha(0f);
        banner.animate().alpha(1f).setDuration(200);
        banner.postDelayed(() -> decor.removeView(banner), duration);
    }

    private TextView label(CharSequence value, int style) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTypeface(null, style);
        return view;
    }
}
