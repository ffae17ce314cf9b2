/*
 * Draws a row of progress segments and times them itself. startStories begins a segment, and a
 * tick runnable posted on the view about every 16 ms redraws until the segment's elapsed time
 * reaches its duration; next then moves on or reports completion. Elapsed time is banked ms plus
 * the uptime since the last resume, so pause and resume keep a segment's progress. current is -1
 * before start, the playing index while running, and durations.length after the last segment;
 * onDraw reads it to decide which bars are full.
 */
package me.melvovio.gh_hookup.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import me.melvovio.gh_hookup.util.DpUtil;

/**
 * One bar per story; the current bar fills over its story's duration, earlier bars are full.
 */
public class StoriesProgressView extends View {

    public interface StoriesListener {
        /** A segment starts (also after skip/reverse). */
        void onStart();

        void onNext();

        void onPrev();

        void onComplete();
    }

    private static final long FRAME_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long[] durations = new long[0];
    private int current = -1;
    /**
     * Ms banked before the latest resume; elapsedNow adds the time since resumedAt while running.
     */
    private long elapsed;
    private long resumedAt;
    private boolean running;
    private StoriesListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // next stops this tick and starts the following segment's own tick, so this runnable
            // does not repost itself here.
            if (elapsedNow() >= durations[current]) {
                next();
            } else {
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public StoriesProgressView(Context context) {
        this(context, null);
    }

    public StoriesProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStoriesCountWithDurations(long[] durations) {
        // Stops any running segment and resets current to -1 before the array is swapped, so no
        // tick reads the new array with an old index.
        destroy();
        this.durations = durations;
        invalidate();
    }

    public void setStoriesListener(StoriesListener listener) {
        this.listener = listener;
    }

    public void removeStoriesListener() {
        listener = null;
    }

    public void startStories() {
        startStories(0);
    }

    public void startStories(int from) {
        // An index outside the array does nothing.
        if (from >= 0 && from < durations.length) startSegment(from);
    }

    public void pause() {
        if (!running) return;
        // Progress is banked before running is cleared, because elapsedNow reads running.
        elapsed = elapsedNow();
        running = false;
        removeCallbacks(tick);
    }

    public void resume() {
        // Does nothing while already running, or when no segment is current (before the first
        // start or after completion).
        if (running || current < 0 || current >= durations.length) return;
        running = true;
        resumedAt = SystemClock.uptimeMillis();
        post(tick);
    }

    /** Ends the current story now, as if its time had run out. */
    public void skip() {
        if (current >= 0 && current < durations.length) next();
    }

    /** Goes back one story; on the first story it restarts it. */
    public void reverse() {
        if (current < 0) return;
        // On index 0 the target stays 0, so reverse restarts the first story.
        int target = Math.max(current - 1, 0);
        stop();
        if (listener != null) listener.onPrev();
        startSegment(target);
    }

    public void destroy() {
        stop();
        current = -1;
        invalidate();
    }

    private void next() {
        int finished = current;
        stop();
        if (finished + 1 < durations.length) {
            if (listener != null) listener.onNext();
            startSegment(finished + 1);
        } else {
            // The past-the-end index makes onDraw fill every bar and makes resume refuse to start.
            current = durations.length;
            invalidate();
            if (listener != null) listener.onComplete();
        }
    }

    private void startSegment(int index) {
        stop();
        current = index;
        // elapsed is reset before resume, so the count starts from zero at resumedAt; onStart
        // fires once the segment is already running.
        elapsed = 0;
        resume();
        invalidate();
        if (listener != null) listener.onStart();
    }

    private void stop() {
        running = false;
        removeCallbacks(tick);
    }

    private long elapsedNow() {
        return running ? elapsed + SystemClock.uptimeMillis() - resumedAt : elapsed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Bar height is 3 dp plus vertical padding; resolveSize lets an exact size from the parent
        // win.
        int height = (int) DpUtil.toPixel(3, getContext()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = durations.length;
        if (n == 0) return;
        float gap = DpUtil.toPixel(3, getContext());
        // Each bar gets an equal share after the gaps: 300 px width, no padding, 3 px gap and
        // three stories give (300 − 6) / 3 = 98 px, with left edges at 0, 101 and 202.
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - gap * (n - 1)) / n;
        float top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        float radius = (bottom - top) / 2;
        for (int i = 0; i < n; i++) {
            float left = getPaddingLeft() + i * (width + gap);
            paint.setColor(0x66FFFFFF);
            canvas.drawRoundRect(left, top, left + width, bottom, radius, radius, paint);
            // Earlier bars are full and later ones empty. The current bar fills elapsed /
            // duration, capped at 1, so 1500 ms of 5000 ms gives 0.3. A zero duration counts as
            // full rather than dividing by zero.
            float fill = i < current ? 1 : i > current ? 0
                    : Math.min(1f, durations[i] > 0 ? (float) elapsedNow() / durations[i] : 1f);
            if (fill > 0) {
                paint.setColor(0xFFFFFFFF);
                canvas.drawRoundRect(left, top, left + width * fill, bottom, radius, radius, paint);
            }
        }
    }
}
