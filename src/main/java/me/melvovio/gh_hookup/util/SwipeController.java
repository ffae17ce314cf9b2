/*
 * Lets a RecyclerView row be dragged right only, drawing a reply icon in the gap. The swipe
 * threshold and escape velocity are Float.MAX_VALUE, so ItemTouchHelper never completes a swipe,
 * and onSwiped does nothing. onChildDraw records whether the finger reached maxPull. clearView,
 * called once the row has settled, reads and resets that flag.
 */
package me.melvovio.gh_hookup.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import me.melvovio.gh_hookup.listener.ISwipeControllerActions;

/**
 * Swipe-to-reply: a row can be pulled right by up to 72 dp while a reply icon fades in beside
 * it. Released at full pull, the row springs back and the action gets its position; rows are
 * never swiped away.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    private final ISwipeControllerActions actions;
    private final Drawable replyIcon;
    private final float maxPull;
    private boolean replyTriggered;

    public SwipeController(Context context, ISwipeControllerActions actions, @IdRes int textViewId) {
        this.actions = actions;
        // mutate gives this drawable its own state, so setAlpha does not change other uses of the
        // same icon.
        replyIcon = ContextCompat.getDrawable(context, android.R.drawable.sym_action_chat).mutate();
        // 72 dp in pixels; a density of 2.75 gives 198 px.
        maxPull = 72 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return Float.MAX_VALUE;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return Float.MAX_VALUE;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float pull = Math.max(0, Math.min(dX, maxPull));
        // Set only while the finger is down, so the spring-back frames keep the value from the
        // moment of release.
        if (isCurrentlyActive) replyTriggered = pull >= maxPull;
        if (pull > 0) {
            View row = viewHolder.itemView;
            int half = replyIcon.getIntrinsicWidth() / 2;
            // Centres the icon halfway into the gap, at the row's vertical middle; a 198 px pull
            // puts it 99 px right of the row's left edge.
            int cx = (int) (row.getLeft() + pull / 2), cy = (row.getTop() + row.getBottom()) / 2;
            replyIcon.setBounds(cx - half, cy - half, cx + half, cy + half);
            // Alpha grows with the pull: half of maxPull gives 127.
            replyIcon.setAlpha((int) (255 * pull / maxPull));
            replyIcon.draw(c);
        }
        // Passing the clamped pull instead of dX stops the row at maxPull and keeps it from moving
        // left.
        super.onChildDraw(c, recyclerView, viewHolder, pull, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (replyTriggered) {
            replyTriggered = false;
            actions.onSwipePerformed(viewHolder.getAdapterPosition());
        }
    }
}
