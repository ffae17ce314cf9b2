/*
 * Shows the elapsed time since a reference time and keeps it current. The refresh runnable sets
 * the text and posts itself again a minute later. Detaching from the window removes it, and
 * attaching starts it again if a time is set.
 */
package me.melvovio.gh_hookup.ui.views;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import me.melvovio.gh_hookup.util.TextUtil;

/**
 * Shows the time elapsed since a reference time and refreshes it every minute while attached.
 */
public class RelativeTimeView extends AppCompatTextView {

    /**
     * -1 means no time has been set, and onAttachedToWindow then starts nothing.
     */
    private long referenceTime = -1;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            setText(TextUtil.timeElapsed(getContext(), referenceTime));
            // Removing any pending copy before posting keeps a single scheduled refresh, however
            // often run is called.
            removeCallbacks(this);
            postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
        }
    };

    public RelativeTimeView(Context context) {
        super(context);
    }

    public RelativeTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReferenceTime(long referenceTime) {
        this.referenceTime = referenceTime;
        // The text updates at once and the minute cycle restarts from now.
        refresh.run();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (referenceTime != -1) refresh.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-posting loop while the view is off screen.
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
