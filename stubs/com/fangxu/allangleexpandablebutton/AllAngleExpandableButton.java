// Replacement for AllAngleExpandableButton, which the registry does not serve: a round main button
// (the first button data) that opens a column of the other buttons above it; a tap on one reports
// its index and closes the column.
package com.fangxu.allangleexpandablebutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

public class AllAngleExpandableButton extends AppCompatImageView {
    private final List<ButtonData> buttonDatas = new ArrayList<>();
    private final float dp;
    private ButtonEventListener listener;
    private PopupWindow popup;

    public AllAngleExpandableButton(Context context) {
        this(context, null);
    }

    public AllAngleExpandableButton(Context context, AttributeSet attrs) {
        // The attributes go only to the image view; the library's aeb angle, rotation, duration
        // and mask attributes are not read here.
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        setOnClickListener(v -> {
            if (popup != null && popup.isShowing()) popup.dismiss();
            else expand();
        });
    }

    public void setButtonDatas(List<ButtonData> datas) {
        buttonDatas.clear();
        buttonDatas.addAll(datas);
        if (datas.isEmpty()) return;
        ButtonData main = datas.get(0);
        setImageDrawable(main.icon);
        setPadding(main.paddingPx, main.paddingPx, main.paddingPx, main.paddingPx);
        setBackground(circle(main.backgroundColor));
    }

    public void setButtonEventListener(ButtonEventListener listener) {
        this.listener = listener;
    }

    private void expand() {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        int size = (int) (44 * dp);
        for (int i = 1; i < buttonDatas.size(); i++) {
            final int index = i;
            ButtonData data = buttonDatas.get(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, (int) (4 * dp), 0, (int) (4 * dp));
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(data.icon);
            icon.setPadding(data.paddingPx, data.paddingPx, data.paddingPx, data.paddingPx);
            icon.setBackground(circle(data.backgroundColor));
            row.addView(icon, size, size);
            if (data.text != null) {
                TextView label = new TextView(getContext());
                label.setText(data.text);
                label.setTextColor(Color.WHITE);
                label.setBackgroundColor(0xAA000000);
                label.setPadding((int) (8 * dp), (int) (4 * dp), (int) (8 * dp), (int) (4 * dp));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) (8 * dp);
                row.addView(label, params);
            }
            row.setOnClickListener(v -> {
                popup.dismiss();
                if (listener != null) listener.onButtonClicked(index);
            });
            column.addView(row);
        }
        // The other buttons open in a straight column in a popup above this view, not spread along
        // an arc as in the library.
        popup = new PopupWindow(column, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOnDismissListener(() -> {
            animate().rotation(0f).setDuration(150);
            if (listener != null) listener.onCollapse();
        });
        column.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        getLocationInWindow(location);
        int x = location[0] + (getWidth() - size) / 2;
        popup.showAtLocation(this, Gravity.NO_GRAVITY, x, location[1] - column.getMeasuredHeight());
        animate().rotation(45f).setDuration(150);
        if (listener != null) listener.onExpand();
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }
}
