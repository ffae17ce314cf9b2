// Replacement for Needs (com.skydoves), which the registry does not serve: a popup over a dimmed
// screen listing what the app needs, with a confirm button that calls the confirm listener.
package com.skydoves.needs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the whole popup once, in the constructor, from the builder's values: a white card with
 * the title, a name and description for each item, a description and a confirm button, centred in
 * a dimmed full-screen PopupWindow.
 */
public class Needs {
    public interface OnConfirmListener {
        void onConfirm();
    }

    private final PopupWindow popup;
    private OnConfirmListener onConfirmListener;

    private Needs(Builder builder) {
        Context context = builder.context;
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(pad, pad, pad, pad);
        TextView title = text(card, builder.title, 18, Typeface.BOLD);
        title.setCompoundDrawablesWithIntrinsicBounds(builder.titleIconRes, 0, 0, 0);
        title.setCompoundDrawablePadding(pad / 2);
        title.setGravity(Gravity.CENTER_VERTICAL);
        for (NeedsItem item : builder.items) {
            TextView name = text(card, item.title + (item.require.isEmpty() ? "" : "  " + item.require), 15, Typeface.BOLD);
            name.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            name.setPadding(0, pad, 0, 0);
            text(card, item.description, 14, Typeface.NORMAL);
        }
        text(card, builder.description, 13, Typeface.ITALIC).setPadding(0, pad, 0, pad);
        Button confirm = new Button(context);
        confirm.setText(builder.confirm);
        confirm.setOnClickListener(v -> {
            if (onConfirmListener != null) onConfirmListener.onConfirm();
            else dismiss();
        });
        card.addView(confirm);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.argb(Math.round(builder.backgroundAlpha * 255), 0, 0, 0));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(pad * 2, pad, pad * 2, pad);
        root.addView(card, params);
        popup = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Only NONE changes the animation here, and any other NeedsAnimation keeps PopupWindow's
        // default, unlike the library, which plays the chosen animation.
        if (builder.animation == NeedsAnimation.NONE) popup.setAnimationStyle(0);
    }

    private static TextView text(LinearLayout parent, String value, int sizeSp, int style) {
        TextView view = new TextView(parent.getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.DKGRAY);
        view.setTypeface(null, style);
        parent.addView(view);
        return view;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        onConfirmListener = listener;
    }

    public void show(View anchor) {
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public static class Builder {
        private final Context context;
        private final List<NeedsItem> items = new ArrayList<>();
        private String title;
        private int titleIconRes;
        private String description;
        private String confirm;
        private float backgroundAlpha;
        private NeedsAnimation animation;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleIconResource(int iconRes) {
            titleIconRes = iconRes;
            return this;
        }

        public Builder addNeedsItem(NeedsItem item) {
            items.add(item);
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setConfirm(String confirm) {
            this.confirm = confirm;
            return this;
        }

        public Builder setBackgroundAlpha(float alpha) {
            backgroundAlpha = alpha;
            return this;
        }

        public Builder setNeedsAnimation(NeedsAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Needs build() {
            return new Needs(this);
        }
    }
}
