package me.melvovio.gh_hookup.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.dorvivel.progress.DownloadProgressView;

import kotlin.Unit;

/**
 * The download/upload button of image and video messages. A tap on the circle flips its state
 * (DownloadProgressView) and then runs this view's click listener.
 */
public class SoulProgress extends DownloadProgressView {

    public SoulProgress(Context context) {
        super(context);
        init();
    }

    public SoulProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setProgressListener(downloading -> {
            performClick();
            return Unit.INSTANCE;
        });
    }
}
