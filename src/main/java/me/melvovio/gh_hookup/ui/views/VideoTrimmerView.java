/*
 * Stacks a VideoView, a range bar and a text line showing the chosen start and end times. When the
 * video is prepared, the bar takes its duration and places the thumbs at 0 and at the full length,
 * capped at the max duration when one is set. Dragging a thumb moves it, seeks the video there and
 * reports the range and drag phases to the listeners. A tap on the video pauses it or plays from
 * the range start, and a 50 ms check pauses and rewinds when playback reaches the right thumb. The
 * destination file is only stored here.
 */
package me.melvovio.gh_hookup.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lb.video_trimmer_library.interfaces.VideoTrimmingListener;

import java.io.File;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.util.DpUtil;

/**
 * Video preview with a two-thumb range bar choosing the part to keep (positions in ms, at most
 * the max duration apart). A tap plays or pauses the chosen range. The trimming itself is done
 * by the caller (MediaHandlerActivity) from the reported range.
 */
public class VideoTrimmerView extends LinearLayout {

    public interface OnRangeUpdatedListener {
        void onRangeUpdated(int leftMs, int rightMs);
    }

    /** Thumb index and value -1 mark the start (isStart true) or end of a drag. */
    public interface OnSeekListener {
        void onSeek(boolean isStart, int thumbIndex, float value);
    }

    private final VideoView videoView;
    private final RangeSeekBarView rangeSeekBarView;
    private final TextView infoView;
    private int maxDurationMs;
    private File destinationFile;
    private VideoTrimmingListener videoListener;
    private OnRangeUpdatedListener rangeListener;
    private OnSeekListener seekListener;

    /**
     * Polls only while playing, so a pause ends the loop. Reaching the right thumb pauses and
     * returns to the left thumb, so the next play starts the range over.
     */
    private final Runnable rangeEndCheck = new Runnable() {
        @Override
        public void run() {
            if (!videoView.isPlaying()) return;
            if (videoView.getCurrentPosition() >= rangeSeekBarView.values[1]) {
                videoView.pause();
                videoView.seekTo((int) rangeSeekBarView.values[0]);
            } else {
                postDelayed(this, 50);
            }
        }
    };

    public VideoTrimmerView(Context context) {
        this(context, null);
    }

    public VideoTrimmerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        videoView = new VideoView(context);
        // Zero height with weight 1 gives the video whatever height the 40 dp bar and the text
        // line leave.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        rangeSeekBarView = new RangeSeekBarView(context);
        addView(rangeSeekBarView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) DpUtil.toPixel(40, context)));
        infoView = new TextView(context);
        infoView.setTextColor(Color.WHITE);
        infoView.setGravity(Gravity.CENTER);
        addView(infoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        videoView.setOnPreparedListener(mp -> {
            // setDuration ignores a duration equal to the current one, so preparing the same video
            // again keeps the chosen range.
            rangeSeekBarView.setDuration(mp.getDuration());
            videoView.seekTo((int) rangeSeekBarView.values[0]);
            if (videoListener != null) videoListener.onVideoPrepared();
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            if (videoListener != null) videoListener.onErrorWhileViewingVideo(what, extra);
            // Returning true marks the error as handled, so VideoView does not fall back to its
            // own error handling.
            return true;
        });
        videoView.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
                return;
            }
            int position = videoView.getCurrentPosition();
            // A position outside the range, including exactly at the right thumb, restarts from
            // the left thumb.
            if (position < rangeSeekBarView.values[0] || position >= rangeSeekBarView.values[1]) {
                videoView.seekTo((int) rangeSeekBarView.values[0]);
            }
            videoView.start();
            // Removing first keeps a single polling loop even after quick repeated taps.
            removeCallbacks(rangeEndCheck);
            post(rangeEndCheck);
        });
    }

    public void setMaxDurationInMs(int maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    /** Where the trimmed video is meant to go. */
    public void setDestinationFile(File destinationFile) {
        this.destinationFile = destinationFile;
    }

    public void setVideoURI(Uri uri) {
        videoView.setVideoURI(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnK4LVideoListener(VideoTrimmingListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setOnRangeUpdatedListener(OnRangeUpdatedListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    public void setOnSeekListener(OnSeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public RangeSeekBarView getRangeSeekBarView() {
        return rangeSeekBarView;
    }

    private void onSeek(boolean isStart, int thumbIndex, float value) {
        if (seekListener != null) seekListener.onSeek(isStart, thumbIndex, value);
    }

    /** Two thumbs over the video's timeline; values are positions in ms. */
    public class RangeSeekBarView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius = DpUtil.toPixel(10, getContext());
        private final float[] values = {0, 0};
        private float duration;
        private int dragging;

        RangeSeekBarView(Context context) {
            super(context);
            paint.setStrokeWidth(DpUtil.toPixel(4, context));
        }

        void setDuration(float duration) {
            if (this.duration == duration) return;
            this.duration = duration;
            values[0] = 0;
            // A 90 000 ms video with a 30 000 ms max gives thumbs at 0 and 30 000; with no max
            // set, the right thumb goes to the end.
            values[1] = maxDurationMs > 0 ? Math.min(duration, maxDurationMs) : duration;
            update();
        }

        /** Moves a thumb (0 left, 1 right), pushing the other to keep the order and max range. */
        public void setThumbValue(int index, float value) {
            values[index] = Math.max(0, Math.min(duration, value));
            int other = 1 - index;
            // If the moved thumb crossed the other, the other is set to the same spot. For index 0
            // this happens when the right thumb is below it; for index 1, when the left thumb is
            // at or above it.
            if ((index == 0) == (values[other] < values[index])) values[other] = values[index];
            // Beyond the max span, the other thumb is pulled to exactly max away. With max 30 000
            // and thumbs at 10 000 and 40 000, dragging the right thumb to 45 000 moves the left
            // one to 15 000.
            if (maxDurationMs > 0 && values[1] - values[0] > maxDurationMs) {
                values[other] = values[index] + (index == 0 ? maxDurationMs : -maxDurationMs);
            }
            update();
        }

        private void update() {
            // formatElapsedTime takes whole seconds, so 65 400 ms shows as 01:05.
            infoView.setText(DateUtils.formatElapsedTime((long) values[0] / 1000) + " – "
                    + DateUtils.formatElapsedTime((long) values[1] / 1000));
            invalidate();
        }

        private float toX(float value) {
            // Thumb centres stay one radius inside each edge so the circles are not cut off. With
            // no duration yet, both sit at the left end.
            return radius + (duration > 0 ? value / duration : 0) * (getWidth() - 2 * radius);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Until the duration is known, touches are not consumed.
            if (duration <= 0) return false;
            // Inverse of toX; the value can fall outside 0..duration, and setThumbValue clamps it.
            float value = (event.getX() - radius) / (getWidth() - 2 * radius) * duration;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The press picks the thumb nearer to it: with thumbs at 10 000 and 30 000, a
                    // press at 18 000 gives 36 000 < 40 000, so the left thumb.
                    dragging = value * 2 < values[0] + values[1] ? 0 : 1;
                    onSeek(true, -1, -1);
                    // fall through: the press already moves the thumb
                case MotionEvent.ACTION_MOVE:
                    setThumbValue(dragging, value);
                    onSeek(false, dragging, values[dragging]);
                    if (rangeListener != null) rangeListener.onRangeUpdated((int) values[0], (int) values[1]);
                    videoView.seekTo((int) values[dragging]);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onSeek(false, -1, -1);
                    return true;
                default:
                    return true;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float y = getHeight() / 2f;
            paint.setColor(0x66FFFFFF);
            canvas.drawLine(radius, y, getWidth() - radius, y, paint);
            paint.setColor(getResources().getColor(R.color.colorAccent));
            canvas.drawLine(toX(values[0]), y, toX(values[1]), y, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(toX(values[0]), y, radius, paint);
            canvas.drawCircle(toX(values[1]), y, radius, paint);
        }
    }
}
