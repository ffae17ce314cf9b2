/*
 * Wraps one MediaPlayer created in init. The setters attach views; play and pause swap which of
 * the play and pause views is visible. While playing, a main-thread runnable copies the position
 * to the SeekBar every 100 ms, and user drags on the SeekBar seek the player. Completion rewinds
 * to 0 and shows the play view. destroy releases the player, resets the views and then notifies
 * the destroy listener. init must come before setSeekBar and play, which read the player.
 */
package me.melvovio.gh_hookup.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

/**
 * A small audio player: one MediaPlayer bound to a play view, a pause view (only one of them is
 * visible) and a SeekBar that follows and seeks the playback.
 */
public class AudioWife {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private View playView;
    private View pauseView;
    private SeekBar seekBar;
    private View.OnClickListener onDestroyListener;

    private final Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            if (seekBar != null) seekBar.setProgress(player.getCurrentPosition());
            // The loop ends by itself when playback stops; play posts it again.
            if (player.isPlaying()) handler.postDelayed(this, 100);
        }
    };

    public AudioWife init(Context context, Uri uri) {
        player = MediaPlayer.create(context, uri);
        player.setOnCompletionListener(mediaPlayer -> {
            // Rewinding here makes the next play start from the beginning.
            mediaPlayer.seekTo(0);
            if (seekBar != null) seekBar.setProgress(0);
            showPlayView(true);
        });
        return this;
    }

    public AudioWife setPlayView(View view) {
        playView = view;
        view.setOnClickListener(v -> play());
        return this;
    }

    public AudioWife setPauseView(View view) {
        pauseView = view;
        view.setOnClickListener(v -> pause());
        return this;
    }

    public AudioWife setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
        // The max is in ms, the same unit the updater writes as progress.
        seekBar.setMax(player.getDuration());
        seekBar.setProgress(player.getCurrentPosition());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser keeps the updater's own setProgress calls from causing seeks.
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        return this;
    }

    /**
     * Called with the play view once destroy() has released the player.
     */
    public AudioWife addOnDestroyListener(View.OnClickListener listener) {
        onDestroyListener = listener;
        return this;
    }

    public void play() {
        player.start();
        showPlayView(false);
        handler.post(seekUpdater);
    }

    private void pause() {
        player.pause();
        showPlayView(true);
    }

    public void destroy() {
        handler.removeCallbacks(seekUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        showPlayView(true);
        if (seekBar != null) {
            // The listener is detached because the player it seeks is gone.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setProgress(0);
        }
        // The listener receives the play view as its argument.
        if (onDestroyListener != null) onDestroyListener.onClick(playView);
    }

    private void showPlayView(boolean show) {
        if (playView != null) playView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (pauseView != null) pauseView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
