/*
 * Turns touch events into the recording calls of its RecordView. A press enlarges the button and
 * calls onActionDown. A move slides the button left and asks onActionMove whether the slide
 * cancelled. A release calls onActionUp unless the gesture was cancelled. The cancelled flag
 * covers one gesture and is cleared on each press.
 */
package me.melvovio.gh_hookup.ui.views.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import me.melvovio.gh_hookup.listener.OnRecordClickListener;

/**
 * Microphone button: hold to record (its {@link RecordView} shows and reports the recording),
 * slide left to cancel. With listening for record off it is a plain button calling the
 * {@link OnRecordClickListener}.
 */
public class RecordButton extends AppCompatImageView {

    private RecordView recordView;
    private boolean listenForRecord = true;
    private boolean cancelled;
    private float downX;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    public void setListenForRecord(boolean listenForRecord) {
        this.listenForRecord = listenForRecord;
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        setOnClickListener(listener::onClick);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With listening off or no RecordView attached, the normal ImageView handling runs,
        // including the click listener.
        if (!listenForRecord || recordView == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from stealing the horizontal slide.
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = event.getRawX();
                cancelled = false;
                setScaleX(1.4f);
                setScaleY(1.4f);
                recordView.onActionDown();
                break;
            case MotionEvent.ACTION_MOVE:
                if (cancelled) break;
                float dx = event.getRawX() - downX;
                // Only a leftward slide moves the button; a rightward finger is held at 0.
                setTranslationX(Math.min(0, dx));
                // Once cancelled, later moves are skipped and the release does not call
                // onActionUp.
                cancelled = recordView.onActionMove(dx);
                if (cancelled) reset();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                reset();
                if (!cancelled) recordView.onActionUp();
                break;
        }
        // Every event is consumed in record mode, so the gesture stays here and no click is fired.
        return true;
    }

    private void reset() {
        setScaleX(1);
        setScaleY(1);
        setTranslationX(0);
    }
}
