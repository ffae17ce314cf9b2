// Replacement for the video-trimmer library's VideoTrimmingListener, which the registry does not serve:
// the callbacks the app's VideoTrimmerView reports to.
package com.lb.video_trimmer_library.interfaces;

import android.net.Uri;

public interface VideoTrimmingListener {
    void onTrimStarted();

    void onErrorWhileViewingVideo(int what, int extra);

    void onVideoPrepared();

    void onFinishedTrimming(Uri uri);
}
