// Replacement for Pix's HeaderItemDecoration (com.fxn.utility), which the registry does not serve:
// draws the header of the topmost visible row pinned over a RecyclerView, pushed up by the next one.
package com.fxn.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header for the first visible child's adapter position over the RecyclerView. The
 * header view is inflated once and reused until the layout id changes, rebound on every draw and
 * measured to the parent's width. When a later header row's top lies within that height, the
 * header is shifted up by the overlap.
 */
public class HeaderItemDecoration extends RecyclerView.ItemDecoration {
    public interface StickyHeaderInterface {
        int getHeaderPositionForItem(int itemPosition);

        int getHeaderLayout(int headerPosition);

        void bindHeaderData(View header, int headerPosition);

        boolean isHeader(int itemPosition);
    }

    private final Context context;
    private final StickyHeaderInterface listener;
    private View header;
    private int headerLayout;

    public HeaderItemDecoration(Context context, StickyHeaderInterface listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        View top = parent.getChildAt(0);
        int topPosition = top == null ? RecyclerView.NO_POSITION : parent.getChildAdapterPosition(top);
        if (topPosition == RecyclerView.NO_POSITION) return;
        int headerPosition = listener.getHeaderPositionForItem(topPosition);
        int layout = listener.getHeaderLayout(headerPosition);
        if (header == null || layout != headerLayout) {
            header = LayoutInflater.from(context).inflate(layout, parent, false);
            headerLayout = layout;
        }
        listener.bindHeaderData(header, headerPosition);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        header.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                params.height > 0 ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = header.getMeasuredHeight();
        header.layout(0, 0, parent.getWidth(), height);
        float offset = 0;
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (child.getTop() > 0 && child.getTop() < height && position != RecyclerView.NO_POSITION
                    && listener.isHeader(position)) {
                offset = child.getTop() - height;
                break;
            }
        }
        canvas.save();
        canvas.translate(0, offset);
        header.draw(canvas);
        canvas.restore();
    }
}
