/*
 * Holds the recording state for one press. onActionDown starts timing and a 500 ms redraw loop.
 * onActionMove tracks the leftward slide and, at 120 dp, cancels and runs a 700 ms bin animation.
 * onActionUp reports the length or that it was too short. The recording flag gates all three, so a
 * cancelled gesture reports no finish. onDraw shows either the bin animation or, while recording,
 * the dot, the time and a hint that fades and moves with the finger.
 */
package me.melvovio.gh_hookup.ui.views.record;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import me.melvovio.gh_hookup.listener.OnBasketAnimationEnd;
import me.melvovio.gh_hookup.listener.OnRecordListener;
import me.melvovio.gh_hookup.util.DpUtil;

/**
 * The bar shown while a voice note records: a red dot, the running time and "slide to cancel".
 * Driven by {@link RecordButton}: release finishes (under a second is too short), sliding far
 * enough left cancels and plays the basket animation.
 */
public class RecordView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float cancelDistance = DpUtil.toPixel(120, getContext());
    private OnRecordListener recordListener;
    private OnBasketAnimationEnd basketListener;
    private boolean recording;
    private long startTime;
    /**
     * Slide offset, never positive.
     */
    private float slide;
    /**
     * -1 means no bin animation; otherwise its progress from 0 to 1.
     */
    private float basket = -1;

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            invalidate();
            // A seconds display needs no faster redraw. Once recording is false, the loop draws
            // one last time and stops.
            if (recording) postDelayed(this, 500);
        }
    };

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(DpUtil.toPixel(16, context));
    }

    public void setOnRecordListener(OnRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setOnBasketAnimationEndListener(OnBasketAnimationEnd basketListener) {
        this.basketListener = basketListener;
    }

    void onActionDown() {
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        slide = 0;
        if (recordListener != null) recordListener.onStart();
        // Removing first prevents a second timer loop if a press comes before the old loop ended.
        removeCallbacks(timer);
        post(timer);
    }

    /** @param dx finger movement since the press; returns true when this move cancelled the recording */
    boolean onActionMove(float dx) {
        if (!recording) return false;
        slide = Math.min(0, dx);
        invalidate();
        // At density 2 the threshold is 240 px: a slide to −250 cancels, while −200 only moves the
        // hint.
        if (-slide < cancelDistance) return false;
        recording = false;
        if (recordListener != null) recordListener.onCancel();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(700);
        animator.addUpdateListener(a -> {
            basket = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                basket = -1;
                invalidate();
                if (basketListener != null) basketListener.onAnimationEnd();
            }
        });
        animator.start();
        return true;
    }

    void onActionUp() {
        if (!recording) return;
        recording = false;
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        // The recording state ends even when no listener is set.
        if (recordListener == null) return;
        // 950 ms reports onLessThanSecond, while 1000 ms reports onFinish(1000).
        if (recordTime < 1000) recordListener.onLessThanSecond();
        else recordListener.onFinish(recordTime);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dot centre sits three radii past the left padding.
        float h = getHeight(), cy = h / 2, r = DpUtil.toPixel(6, getContext()), x = getPaddingLeft() + 3 * r;
        paint.setStyle(Paint.Style.FILL);
        if (basket >= 0) {
            // The dot jumps up and drops into a bin.
            paint.setColor(0xFF757575);
            canvas.drawRect(x - 1.5f * r, cy, x + 1.5f * r, cy + 3 * r, paint);
            canvas.drawRect(x - 2 * r, cy - r, x + 2 * r, cy - r / 2, paint);
            if (basket < 1) {
                paint.setColor(0xFFE53935);
                // A sine arc lifts the dot by up to cy − r halfway through (centre 1.5r from the
                // top), while a linear term of up to r lowers it. It ends one radius below centre,
                // inside the bin drawn from cy down.
                canvas.drawCircle(x, cy - (cy - r) * (float) Math.sin(Math.PI * basket) + r * basket, r, paint);
            }
            return;
        }
        if (!recording) return;
        paint.setColor(0xFFE53935);
        canvas.drawCircle(x, cy, r, paint);
        paint.setColor(0xFF616161);
        // Shifting by half of ascent plus descent centres the text vertically on cy.
        float textY = cy - (paint.descent() + paint.ascent()) / 2;
        long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
        canvas.drawText(DateUtils.formatElapsedTime(seconds), x + 2 * r, textY, paint);
        // Alpha falls linearly with the slide: 255 at rest, about 128 halfway to the cancel
        // distance.
        paint.setAlpha((int) (255 * (1 + slide / cancelDistance)));
        String hint = "\u2039 Slide to cancel";
        canvas.drawText(hint, (getWidth() - paint.measureText(hint)) / 2 + slide, textY, paint);
    }
}
